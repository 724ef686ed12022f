// Stand-in for the Airship SDK (not the real library): automatic take-off. The class named by the
// manifest meta-data "com.urbanairship.autopilot" is instantiated, asked for the config options
// and called back with onAirshipReady once the instance is flying.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class Autopilot implements UAirship.OnReadyCallback {

    public static final String AUTOPILOT_MANIFEST_KEY = "com.urbanairship.autopilot";
    private static final String TAG = "UALib";

    public static void automaticTakeOff(Context context) {
        automaticTakeOff((Application) context.getApplicationContext());
    }

    public static synchronized void automaticTakeOff(Application application) {
        if (UAirship.isFlying() || UAirship.isTakingOff()) {
            return;
        }
        Autopilot autopilot = createAutopilot(application);
        if (autopilot == null || !autopilot.isReady(application)) {
            return;
        }
        AirshipConfigOptions options = autopilot.createAirshipConfigOptions(application);
        UAirship.takeOff(application, options, autopilot);
    }

    private static Autopilot createAutopilot(Application application) {
        String className = null;
        try {
            ApplicationInfo ai = application.getPackageManager().getApplicationInfo(
                    application.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            if (metaData != null) {
                className = metaData.getString(AUTOPILOT_MANIFEST_KEY);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to read the application meta-data: " + e);
        }
        if (className == null) {
            Log.e(TAG, "No autopilot named in the manifest meta-data " + AUTOPILOT_MANIFEST_KEY);
            return null;
        }
        try {
            return (Autopilot) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Log.e(TAG, "Unable to create the autopilot " + className + ": " + e);
            return null;
        }
    }

    /** Options for take-off; null means the defaults. */
    public AirshipConfigOptions createAirshipConfigOptions(Context context) {
        // With null this stub takes off with empty built options, while the SDK then loads the
        // options from airshipconfig.properties in the assets.
        return null;
    }

    public boolean isReady(Context context) {
        return true;
    }

    @Override
    public void onAirshipReady(UAirship airship) {
    }
}
