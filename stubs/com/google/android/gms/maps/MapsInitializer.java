// Stand-in for Google Maps (com.google.android.gms:play-services-maps), which needs the Google Play
// services app that no machine here has. Only the members the app calls (and those that read back
// what was drawn) are kept.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Nothing to set up here; 0 is ConnectionResult.SUCCESS. */
    public static int initialize(Context context) {
        return 0;
    }
}
