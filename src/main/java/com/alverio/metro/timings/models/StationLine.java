package com.alverio.metro.timings.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable; the Station lists it holds depend on Station also being Serializable.
 */
public final class StationLine implements Serializable {

    public String code;
    public String name;
    public boolean isActive;
    public int stopCount;
    public float distance;
    public ArrayList<Station> downStations;
    public ArrayList<Station> upStations;
    public List<String> stopNames;
    public ArrayList<String> teluguNames;
    public ArrayList<String> hindiNames;
    public ArrayList<String> upTimes;
}
