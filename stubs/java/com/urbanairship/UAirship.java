// Stand-in for the Airship SDK (not the real library): the shared instance holding the push manager
// and the channel. Take-off runs at once on the calling thread; shared() takes off through the
// autopilot named in the manifest when nothing has taken off yet.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.urbanairship.channel.AirshipChannel;
import com.urbanairship.push.PushManager;

public class UAirship {

    /** Called once the instance is ready; Autopilot is one. */
    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static final String TAG = "UALib";
    private static final Object LOCK = new Object();

    private static volatile UAirship sharedAirship;
    private static volatile boolean takingOff;
    private static Application application;

    private final AirshipConfigOptions airshipConfigOptions;
    private final PushManager pushManager;
    private final AirshipChannel channel;

    private UAirship(Application application, AirshipConfigOptions options) {
        this.airshipConfigOptions = options;
        this.channel = new AirshipChannel(application);
        this.pushManager = new PushManager(application, options);
    }

    public static void takeOff(Application application) {
        takeOff(application, null, null);
    }

    public static void takeOff(Application application, AirshipConfigOptions options) {
        takeOff(application, options, null);
    }

    public static void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback readyCallback) {
        if (application == null) {
            throw new IllegalArgumentException("Application argument must not be null");
        }
        UAirship airship;
        synchronized (LOCK) {
            if (sharedAirship != null || takingOff) {
                Log.e(TAG, "You can only call takeOff() once.");
                return;
            }
            takingOff = true;
            UAirship.application = application;
            // Null options take an empty builder's values here; the SDK's take-off reads defaults
            // from the airshipconfig.properties asset.
            if (options == null) {
                options = new AirshipConfigOptions.Builder().build();
            }
            airship = new UAirship(application, options);
            // Published before the ready callback, so code run from it can call shared().
            sharedAirship = airship;
            takingOff = false;
        }
        Log.i(TAG, "Airship taking off, in production: " + options.inProduction);
        if (readyCallback != null) {
            readyCallback.onAirshipReady(airship);
        }
    }

    /**
     * Returns the instance; when nothing has taken off yet, the autopilot named in the manifest
     * meta-data {@code com.urbanairship.autopilot} takes off first. A take-off belongs to one
     * Application (one process): when the host has started a new Application since (Robolectric
     * does for each test), the old instance lands and the new Application takes off.
     */
    public static UAirship shared() {
        UAirship airship = sharedAirship;
        Application current = currentApplication();
        if (airship != null && current != null && current != application && !takingOff) {
            land();
            airship = null;
        }
        if (airship != null) {
            return airship;
        }
        if (!takingOff) {
            Context context = current != null ? current : application;
            if (context != null) {
                Autopilot.automaticTakeOff(context);
            }
        }
        airship = sharedAirship;
        if (airship == null) {
            throw new IllegalStateException("Take off must be called before shared()");
        }
        return airship;
    }

    /** Tears the instance down; the next shared() takes off again. */
    public static void land() {
        synchronized (LOCK) {
            sharedAirship = null;
            takingOff = false;
            application = null;
        }
    }

    public static boolean isFlying() {
        return sharedAirship != null;
    }

    public static boolean isTakingOff() {
        return takingOff;
    }

    public static Context getApplicationContext() {
        // Falls back to the running Application before any take-off, where the SDK throws.
        Context context = application != null ? application : currentApplication();
        if (context == null) {
            throw new IllegalStateException("TakeOff must be called first.");
        }
        return context.getApplicationContext();
    }

    public static String getPackageName() {
        return getApplicationContext().getPackageName();
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return airshipConfigOptions;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public AirshipChannel getChannel() {
        return channel;
    }

    /** The running process's Application, found through the framework when take-off is lazy. */
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            Log.e(TAG, "No application to take off with: " + e);
            return null;
        }
    }
}
