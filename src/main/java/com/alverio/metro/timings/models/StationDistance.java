/*
 * Pairs a Station with a numeric distance whose units are not set here.
 */
package com.alverio.metro.timings.models;

public final class StationDistance {
	
	public Station station;
  public double distance;
}
