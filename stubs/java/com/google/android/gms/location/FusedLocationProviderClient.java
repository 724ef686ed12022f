// Stand-in for Google Play services location (not the real SDK): a fused location client fed by
// Android's LocationManager (GPS and network providers; Robolectric's ShadowLocationManager can
// set their locations). Last location is the newest last-known fix; updates go to a
// LocationCallback on a Looper, or to a PendingIntent whose intent carries the LocationResult.
// Every fix is passed on (the request's intervals are not enforced). Registrations are kept
// process-wide, so any client removes what another one requested.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    private static final String TAG = "FusedLocation";
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private static final Map<LocationCallback, LocationListener> callbackListeners = new HashMap<>();
    private static final Map<PendingIntent, LocationListener> pendingIntentListeners = new HashMap<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The newest last-known location of the GPS and network providers; null when there is none. */
    public Task<Location> getLastLocation() {
        try {
            LocationManager locationManager = locationManager();
            Location best = null;
            for (String provider : providers(locationManager)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return Tasks.forResult(best);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /** Locations go to the callback on the looper (the calling thread's looper when null). */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        Looper target = looper != null ? looper : Looper.myLooper();
        if (target == null) {
            target = Looper.getMainLooper();
        }
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        try {
            final boolean available = startUpdates(request, listener, target);
            synchronized (callbackListeners) {
                callbackListeners.put(callback, listener);
            }
            // Availability is reported once, at registration; Play services also reports later
            // changes.
            new Handler(target).post(new Runnable() {
                @Override
                public void run() {
                    callback.onLocationAvailability(new LocationAvailability(available));
                }
            });
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /** Each location is sent with the pending intent, as a LocationResult in the intent's extras. */
    public Task<Void> requestLocationUpdates(LocationRequest request, final PendingIntent pendingIntent) {
        removeLocationUpdates(pendingIntent);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Intent fillIn = new Intent();
                fillIn.putExtra(LocationResult.EXTRA_LOCATION_RESULT,
                        LocationResult.create(Collections.singletonList(location)));
                try {
                    pendingIntent.send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    Log.w(TAG, "Pending intent cancelled, updates removed: " + e);
                    removeLocationUpdates(pendingIntent);
                }
            }
        };
        try {
            startUpdates(request, listener, Looper.getMainLooper());
            synchronized (pendingIntentListeners) {
                pendingIntentListeners.put(pendingIntent, listener);
            }
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (callbackListeners) {
            listener = callbackListeners.remove(callback);
        }
        if (listener != null) {
            locationManager().removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        LocationListener listener;
        synchronized (pendingIntentListeners) {
            listener = pendingIntentListeners.remove(pendingIntent);
        }
        if (listener != null) {
            locationManager().removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    /** Registers the listener with each provider; true when one of them is enabled. */
    private boolean startUpdates(LocationRequest request, LocationListener listener, Looper looper) {
        LocationManager locationManager = locationManager();
        boolean available = false;
        for (String provider : providers(locationManager)) {
            locationManager.requestLocationUpdates(provider, 0L, 0f, listener, looper);
            available |= locationManager.isProviderEnabled(provider);
        }
        Log.d(TAG, "Requested " + request + ", available " + available);
        return available;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static String[] providers(LocationManager locationManager) {
        List<String> all = locationManager.getAllProviders();
        int count = 0;
        String[] found = new String[PROVIDERS.length];
        for (String provider : PROVIDERS) {
            if (all.contains(provider)) {
                found[count++] = provider;
            }
        }
        String[] result = new String[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }
}
