package nz.org.minolin.quake;

import android.app.Application;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import nz.org.minolin.quake.domain.Rule;
import nz.org.minolin.quake.location.LocationService;

/**
 * Application subclass for the process; keeps a static handle to itself so code without a Context
 * can reach it.
 */
public class App extends Application {
    private static App instance = null;
    private AtomicBoolean isRunningTest;

    /**
     * Returns null until onCreate has run.
     */
    public static App getInstance() {
        return App.instance;
    }

    public void checkLocationUpdates() {
        // Don't start location updates if there is no rule that has a 'nearMyLocation' condition
        if (Rule.hasNearMyLocationRule()) {
            startLocationUpdates();
        }  else {
            stopLocationUpdates();
        }
    }

    /**
     * Result is computed once and cached for the process lifetime.
     */
    public boolean checkRunningUITest() {
        if (isRunningTest == null) {
            /*
             This is a hack to work out if we are running a UI test:
             the Espresso class is only on the classpath during UI tests.
             */
            synchronized (this) {
                boolean isRunning = false;
                try {
                    Class.forName("androidx.test.espresso.Espresso");
                    isRunning = true;
                } catch (ClassNotFoundException e) {}
                // Assigned inside the lock; a thread that saw null before entering may still redo
                // the class lookup, which gives the same answer.
                isRunningTest = new AtomicBoolean(isRunning);
            }
        }
        return isRunningTest.get();
    }

    private void initCrashlytics() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (App.class) {
            // Published before location updates are checked so that code reached from there can
            // already use getInstance().
            instance = this;
        }
        initCrashlytics();
        checkLocationUpdates();
    }

    public void startLocationUpdates() {
        Log.i("APP", "## startLocationUpdates");
        LocationService.getInstance().startBackgroundLocation();
    }

    public void stopLocationUpdates() {
        Log.i("APP", "## stopLocationUpdates");
        LocationService.getInstance().stopBackgroundLocation();
    }
}
