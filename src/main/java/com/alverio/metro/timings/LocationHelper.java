/*
 * Wraps the platform LocationManager to hand locations to a caller-supplied listener. The
 * constructor starts continuous updates from the network provider, or from GPS when only GPS is
 * on, but only if both location permissions are granted. requestLocation answers at once with the
 * last known fix. If neither provider is on, it answers with null and shows a dialog that leads to
 * location settings. The callback stays set, so the next onLocationChanged delivers to it again,
 * then clears it and removes updates. Updates registered by the constructor stay active until that
 * delivery or stopLocationUpdates removes them.
 */
package com.alverio.metro.timings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;

public final class LocationHelper implements LocationListener {

    private static final int RETRY_MAX = 5;

    public LocationManager locationManager;

    Context context;
    com.alverio.metro.timings.listeners.LocationListener callback;
    /**
     * Starts at RETRY_MAX so that null updates arriving before any requestLocation are not counted
     * as retries.
     */
    int retryCount = RETRY_MAX;
    Location lastLocation;

    public LocationHelper(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if ((isNetwork || isGps) &&
                CommonUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                CommonUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // A minimum time and distance of zero ask for every update the provider produces.
            locationManager.requestLocationUpdates(
                    isNetwork ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER, 0, 0, this);
        }
    }

    public void stopLocationUpdates() {
        Log.i("LocationHelper", "RemoveLocationUpdates");
        locationManager.removeUpdates(this);
        // Clearing callback also stops onLocationChanged from delivering to the listener after
        // removal.
        callback = null;
    }

    public void requestLocation(com.alverio.metro.timings.listeners.LocationListener l) {

        try {
            // Resetting to 0 allows up to RETRY_MAX null updates to be skipped for this request.
            retryCount = 0;
            final Context appContext = context;
            callback = l;
            boolean isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean isGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (isNetwork || isGps) {
                String locationProvider = isNetwork ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
                // getLastKnownLocation can return null, so the listener must accept null even when
                // a provider is enabled.
                callback.onLocation(locationManager.getLastKnownLocation(locationProvider));
            } else {
                callback.onLocation(null);
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle("Enable Location");
                builder.setMessage(appContext.getString(R.string.enable_loc_msg));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Settings are opened for a result only from an Activity, which then sees
                        // request code 104; with any other context the dialog simply closes.
                        if (appContext instanceof Activity) {
                            ((Activity) appContext).startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 104);
                        }
                    }
                });
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        } catch (Exception e) {
            // Any exception, such as a SecurityException from getLastKnownLocation without
            // permission, is reported to the listener as null.
            callback.onLocation(null);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i("LocationHelper", "OnLocationChanged");
        lastLocation = location;
        if (callback != null) {
            // After requestLocation, up to five null updates are skipped. The sixth null, or any
            // non-null fix, is delivered, and then callback is cleared and updates are removed.
            if (location == null && retryCount < RETRY_MAX) {
                retryCount++;
            } else {
                callback.onLocation(location);
                callback = null;
                stopLocationUpdates();
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

        Log.i("LocationHelper", "OnStatusChanged");
    }

    @Override
    public void onProviderEnabled(String provider) {

        Log.i("LocationHelper", "OnProviderEnabled");
    }

    @Override
    public void onProviderDisabled(String provider) {

        Log.i("LocationHelper", "OnProviderDisabled");
    }
}
