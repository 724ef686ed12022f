// Stand-in for Google Play services Maps (not the real SDK): converts between LatLng and screen pixels, linearly around the camera target.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final LatLng target;
    private final double pixelsPerDegree;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        // 256 pixels span the whole world at zoom 0, doubling with each zoom level.
        this.pixelsPerDegree = 256.0 * Math.pow(2.0, zoom) / 360.0;
        this.width = width;
        this.height = height;
    }

    double pixelsPerDegree() {
        return pixelsPerDegree;
    }

    public Point toScreenLocation(LatLng location) {
        double dLng = location.longitude - target.longitude;
        dLng = ((dLng + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        double dLat = location.latitude - target.latitude;
        return new Point((int) Math.round(width / 2.0 + dLng * pixelsPerDegree),
                (int) Math.round(height / 2.0 - dLat * pixelsPerDegree));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(target.latitude - (point.y - height / 2.0) / pixelsPerDegree,
                target.longitude + (point.x - width / 2.0) / pixelsPerDegree);
    }
}
