/*
 * Callback interface that delivers one boolean value through onFlag.
 */
package com.alverio.metro.timings.listeners;

public interface BooleanListener {
	public void onFlag(boolean value);
}
