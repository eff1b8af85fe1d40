package com.alverio.metro.timings.models;

/**
 * TrainTimingsFragment shows name as the train and code as its destination station.
 */
public final class TrainTime {
	
	public String code;
  public String name;
}
