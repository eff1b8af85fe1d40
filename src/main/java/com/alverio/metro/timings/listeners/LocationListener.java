/*
 * Callback interface that hands over one Location through onLocation.
 */
package com.alverio.metro.timings.listeners;

import android.location.Location;

public interface LocationListener {
	public void onLocation(Location location);
}
