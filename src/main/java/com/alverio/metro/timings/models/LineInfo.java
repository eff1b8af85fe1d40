/*
 * Plain mutable holder of three strings: code, name and destination.
 */
package com.alverio.metro.timings.models;

public final class LineInfo {
	
	public String code;
	public String name;
	public String destination;
}
