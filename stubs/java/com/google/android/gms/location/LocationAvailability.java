// Stand-in for Google Play services location (not the real SDK): whether locations can be
// delivered now (some location provider is enabled).
package com.google.android.gms.location;

public final class LocationAvailability {

    private final boolean locationAvailable;

    LocationAvailability(boolean locationAvailable) {
        this.locationAvailable = locationAvailable;
    }

    public boolean isLocationAvailable() {
        return locationAvailable;
    }

    @Override
    public String toString() {
        return "LocationAvailability[isLocationAvailable: " + locationAvailable + "]";
    }
}
