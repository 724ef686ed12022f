// Stand-in for Google Play services Maps (not the real SDK): a circle on the map (centre, radius in metres, stroke, fill, z-index).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.internal.MapObjectHost;

public final class Circle {

    private final MapObjectHost host;
    private final LatLng center;
    private double radius;
    private float strokeWidth;
    private int strokeColor;
    /**
     * Centre and fill colour are fixed once built here, while the real Circle also offers
     * setCenter and setFillColor; z-index always starts at 0.
     */
    private final int fillColor;
    private float zIndex;

    public Circle(CircleOptions options, MapObjectHost host) {
        this.host = host;
        this.center = options.center;
        this.radius = options.radius;
        this.strokeWidth = options.strokeWidth;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        host.redraw();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
        host.redraw();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
        host.redraw();
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        host.redraw();
    }

    public void remove() {
        host.removeObject(this);
    }
}
