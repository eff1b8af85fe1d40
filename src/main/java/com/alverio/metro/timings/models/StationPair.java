/*
 * Holds two stations, named from and to, as public mutable fields.
 */
package com.alverio.metro.timings.models;

public final class StationPair {
  
  public Station from;
  public Station to;
}
