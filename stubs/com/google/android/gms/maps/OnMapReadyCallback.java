// Stand-in for Google Maps (com.google.android.gms:play-services-maps), which needs the Google Play
// services app that no machine here has. Only the members the app calls (and those that read back
// what was drawn) are kept.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
