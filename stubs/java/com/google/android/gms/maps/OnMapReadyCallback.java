// Stand-in for Google Play services Maps (not the real SDK): called with the GoogleMap once SupportMapFragment's view exists.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
