package com.alverio.metro.timings.models;

public final class LineInfo {
	
	public String code;
	public String name;
	/**
	 * The colour is kept as a string, not a parsed int.
	 */
	public String color;
}
