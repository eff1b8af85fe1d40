/*
 * Static helpers used across the app: straight-line distance between two coordinates, mapping line
 * ids to an icon and a display name, a placeholder text view, and a permission check.
 */
package com.alverio.metro.timings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public final class CommonUtils {

    /**
     * Location.distanceBetween writes the distance in meters into results[0], and that float is
     * widened to double on return.
     */
    public static double distanceMeters(double startLat, double startLong, double endLat, double endLong) {

        float[] results = new float[1];
        Location.distanceBetween(startLat, startLong, endLat, endLong, results);
        return results[0];
    }

    public static int getTrainIcon(String id) {
        int resId;
        switch (id) {
            case "1":
                resId = R.drawable.train_red;
                break;
            case "2":
                resId = R.drawable.train_blue;
                break;
            // Any id other than "1" or "2" also gets the red icon, so this method never returns an
            // unset resource.
            default:
                resId = R.drawable.train_red;
        }

        return resId;
    }

    public static TextView createInfoView(Context context) {

        TextView info = new TextView(context);
        info.setText("Information not available");
        info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        info.setGravity(Gravity.CENTER);
        return info;
    }

    public static boolean hasPermission(Context context, String permission) {

        // checkCallingOrSelfPermission also counts permissions this app holds itself, not only
        // those of an IPC caller.
        return (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns null for any line other than "1" or "2", unlike getTrainIcon, which falls back to
     * red.
     */
    public static String getLineName(String line){
        String lineName = null;
        switch (line){
            case "1":
                lineName = "Red";
                break;
            case "2":
                lineName = "Blue";
                break;
        }
        return lineName;
    }
}
