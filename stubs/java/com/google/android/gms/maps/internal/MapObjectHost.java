// Stand-in for Google Play services Maps (not the real SDK): the link from a marker or circle back to the map that holds it.
package com.google.android.gms.maps.internal;

import com.google.android.gms.maps.model.Marker;

public interface MapObjectHost {

    void removeObject(Object object);

    void showInfoWindow(Marker marker);

    void hideInfoWindow(Marker marker);

    void redraw();
}
