// Stand-in for Google Play services location (not the real SDK): receives the results and the
// availability of a callback location request.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
