// Stand-in for Google Play services Maps (not the real SDK): a marker on the map; keeps its options and asks its map to redraw or show its info window.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.internal.MapObjectHost;

public final class Marker {

    private final MapObjectHost host;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final float zIndex;
    private float alpha;

    public Marker(MarkerOptions options, MapObjectHost host) {
        if (options.position == null) {
            throw new IllegalArgumentException("Marker position must be specified");
        }
        this.host = host;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.zIndex = options.zIndex;
        this.alpha = options.alpha;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public float getZIndex() {
        return zIndex;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        host.redraw();
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        host.hideInfoWindow(this);
    }

    public void remove() {
        host.removeObject(this);
    }
}
