/*
 * One timetable entry: a time string and the terminal station code.
 */
package com.alverio.metro.timings.models;

public final class TrainTime {
	
	public String terminalCode;
  public String time;
}
