/*
 * Plain mutable holder of two strings: a code and a name.
 */
package com.alverio.metro.timings.models;

public final class CodeName {
	
	public String code;
	public String name;
}
