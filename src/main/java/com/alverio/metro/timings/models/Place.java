package com.alverio.metro.timings.models;

import java.io.Serializable;

/**
 * One attraction row. distanceKm is the stored distance from the nearest metro, as text; distance
 * is the computed distance in metres from the current origin.
 */
public final class Place implements Serializable {

  public String id;
  public String name;
  public String imageKey;
  public String nearestMetro;
  public String category;
  public double latitude;
  public double longitude;
  public String info;
  public String distanceKm;
  public String address;
  public double distance;
}
