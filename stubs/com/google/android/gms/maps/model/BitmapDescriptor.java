// Stand-in for Google Maps (com.google.android.gms:play-services-maps), which needs the Google Play
// services app that no machine here has. Only the members the app calls (and those that read back
// what was drawn) are kept.
package com.google.android.gms.maps.model;

/** A marker image, here just the drawable resource it was made from. */
public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
