/*
 * Serializable holder of route details: fares, run time, distance, station lists for both
 * directions, and line and direction codes.
 */
package com.alverio.metro.timings.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class StationLine implements Serializable {

    public String fare;
    public String concessionFare;
    public boolean usesAirportLine;
    public int runTime;
    public float distance;
    public ArrayList<Station> downStations;
    public ArrayList<Station> upStations;
    public List<String> directionCodes;
    public ArrayList<String> uniqueLines;
    public ArrayList<String> lines;
    public ArrayList<String> directions;
}
