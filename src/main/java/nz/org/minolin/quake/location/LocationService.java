package nz.org.minolin.quake.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;

import java.util.Date;

import nz.org.minolin.quake.App;

import androidx.core.content.ContextCompat;
import com.google.android.gms.tasks.OnSuccessListener;

public class LocationService {
    /**
     * Foreground requests aim for about every 10 s, accepting results as often as every 5 s.
     */
    private final static long UPDATE_INTERVAL_IN_MILLISECONDS = 10000L; // Request ~10s update in Google Play
    private final static long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Background requests use 60 times the base interval, 600 000 ms or 10 minutes, to save power.
     */
    private final static long BACKGROUND_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS*60;
    public static final String TAG = LocationService.class.getSimpleName();
    /**
     * Gives the broadcast action for background results; the receiver matches on this exact
     * string.
     */
    public static final String ACTION_PROCESS_UPDATES ="nz.org.minolin.quake.location." + TAG;
    // Singleton instance for location service
    private static LocationService instance;
    // Instance current context
    private final Context context;
    // Keying for location permissions
    public static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    // Provides access to the Fused Location Provider API.
    private final FusedLocationProviderClient mFusedLocationClient;
    // Stores the current instantiation of the location.
    private Location mLastLocation;

    // Callback for Location events.
    private LocationCallback mLocationCallback;

    // cache permission request status
    private boolean neverAskAgain;

    public interface ActivityLocationCallback {
        void lastLocationDetected(Location location);
        void lastLocationNotFound(Exception ex);
    }

    public interface PermissionMessageCallback {
        void showRationale(final boolean show, final int permission);
    }

    /**
     * reset the permission status
     */
    public  void reset(){
        neverAskAgain =false;
    }

    /**
     * Createrequest for location updates
     *
     * @return request instance
     */
    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return locationRequest;
    }

    /**
     * create instance of this class
     * @param context application context
     */
    private LocationService (final Context context){
        this.context = context;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this.context);
    }

    /**
     * Singleton
     * @return LocationService instance
     */
    public static LocationService getInstance(){
        synchronized (LocationService.class) {
            if (instance == null) {
                instance = new LocationService(App.getInstance().getApplicationContext());
                Log.d(TAG, "## LocationService create new instance..." + instance.context.toString());
            } else {
                Log.d(TAG, "## LocationService existing instance..." + instance.context.toString());
            }
        }
        return instance;
    }


    /**
     * Returns the {@link PendingIntent} used to request location updates. Try to reuse it
     * without modification between updates because the pending intent is used as an id
     * for location updates!
     *
     */
    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(context, BackgroundLocationServiceBroadcastReceiver.class);
        intent.setAction(ACTION_PROCESS_UPDATES);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

     /**
      * Clears the callback reference so a later call finds nothing to remove.
      */
     private void stopLocationTracking(){
        Log.i(TAG, "## stopLocationTracking");
        if(mLocationCallback != null){
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            mLocationCallback = null;
        }
    }

    /**
     * creates location callback and restarts location tracking
     *
     * @param activityCallback receiver of the location result
     */
    @SuppressLint("MissingPermission")
    private void trackLocation(final ActivityLocationCallback activityCallback){
        // Any earlier one-shot callback is removed first, so only one foreground callback is
        // registered at a time.
        stopLocationTracking();
        createLocationCallback(activityCallback);
        mFusedLocationClient.requestLocationUpdates(createLocationRequest(), mLocationCallback, null);
    }

    /**
     * Creates the callback that reports location results to the activity
     *
     * @param activityCallback receiver of the location result
     */
    private void createLocationCallback(final ActivityLocationCallback activityCallback){
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(LocationAvailability availability) {
                Log.d(TAG, "## Location callback availability: " + availability.toString());
                // An unavailable report is passed on as not found with a null exception, so
                // receivers must accept null.
                if(!availability.isLocationAvailable()){
                    if(activityCallback != null) {
                        activityCallback.lastLocationNotFound(null);
                    }
                }
            }

            @Override
            public void onLocationResult(LocationResult locationResult) {
                mLastLocation = locationResult.getLastLocation();
                if(activityCallback != null) {
                    activityCallback.lastLocationDetected(mLastLocation);
                }
                Log.d(TAG, "## Location callback produced result: " + mLastLocation);
                // The first result ends tracking, which makes this a one-shot foreground fix.
                stopLocationTracking();
            }
        };

    }

    /**
     *  Check and return which and if any permissions are in place
     *  param boolean - if true check for all while if false check only for forground
     * @return  0 -> none, 1 -> foreground, 2 -> background
     */
    public int  checkPermissions(final boolean checkBackground){
        // Background permission is only checked once fine location is granted, so the result never
        // reports background access without foreground.
        boolean permissionStateForground =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION )==
                        PackageManager.PERMISSION_GRANTED;
        boolean permissionStateBackground = false;
        int permission = permissionStateForground?1:0;
        Log.d(TAG,"## 01 checkPermissions permissionStateForground " + permissionStateForground);
        if(permissionStateForground && checkBackground) {
            permissionStateBackground =
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)==
                                PackageManager.PERMISSION_GRANTED;
            Log.d(TAG,"## 02 checkPermissions permissionStateBackground " + permissionStateBackground);
            permission += permissionStateBackground?1:0;
        }
        return permission;
    }


    /**
     * try to get last location
     *
     * start location tracking if none is available
     *
     * @param activity
     * @param activityCb
     */
    public void getLastLocation(final FragmentActivity activity, final ActivityLocationCallback activityCb){
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        Log.d(TAG, "## getLastLocation "+ location);
                        if (location != null) {
                            mLastLocation = location;
                            Log.d(TAG, "##0 getLastLocation found: "+ (new Date(location.getTime())) + " now " + (new Date()));
                            activityCb.lastLocationDetected(mLastLocation);
                        }else{
                            // No cached location falls back to a fresh one-shot request.
                            trackLocation(activityCb);
                        }
                    }
                });
    }

    /**
     * Checks whether location services are enabled on the device.
     * @return if location service is running or not
     */
    public boolean isLocationServiceOn(){
        boolean isLocationServiceOn = true;
        // Before Android P there is no isLocationEnabled, so the secure location-mode setting is
        // read; a missing setting leaves the mode at 0 and counts as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isLocationServiceOn = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled();
        }else {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                Log.e(TAG, "error " + e);
            }
            isLocationServiceOn = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        Log.d(TAG, "## Is location services enabled? "+isLocationServiceOn);
        return isLocationServiceOn;
    }


    /**
     * Request permissions
     *
     * @param sourceActivity
     * @param userInteface
     * @param checkBackground
     */
    public void requestPermissions(Activity sourceActivity, final PermissionMessageCallback userInteface, final boolean checkBackground) {
        if (sourceActivity == null) {
            return;
        }

        boolean shouldProvideRationale =false;
        //  1 Determine whether a permission should be requested at times, you should provide the user with
        //  an educational UI. This UI should describe to the user precisely why your app needs that permission
        //  for the user to grant it.
        shouldProvideRationale =
                androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(sourceActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION);
        Log.d(TAG, "## 001 requestPermissions shouldProvideRationaleForeground "
                + shouldProvideRationale + " neverAskAgain "+ neverAskAgain  );
        // if background permission requested, add its rationale as well
        int permissionRequested = shouldProvideRationale?1:0;
        if(checkBackground) {
            shouldProvideRationale = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(sourceActivity,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            permissionRequested += shouldProvideRationale?2:0;
        }

        // The first pass with no rationale still asks once, then marks neverAskAgain so later
        // passes report false until reset is called.
        if (permissionRequested>0) {
            //  Provide an additional rationale to the user. This would happen if the user denied the
            //  request previously, but didn't set "never ask again"
            userInteface.showRationale(true, permissionRequested);
        } else if (!neverAskAgain) {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and set "never ask again"
            userInteface.showRationale(true, permissionRequested);
            neverAskAgain =true;
        }  else {
            // completed workflow, switch off
            userInteface.showRationale(false, permissionRequested);
        }
    }

    /**
     * Start location service for post termination updates of the app
     */
    public void startBackgroundLocation(){
        boolean isLocationServicesAvailable = isLocationServiceOn();
        boolean permissionState = false;
        if(isLocationServicesAvailable) {
            // Background permission is only relevant from Android Q; before that foreground
            // permission covers it.
            int permissions = checkPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
            Log.d(TAG, "## startBackgroundLocation...permissions " + permissions);
            // Foreground permission alone, a value of 1, is enough to start background tracking.
            permissionState = permissions >= 1;
        }
        if(permissionState){
            trackLocation();
        }else {
            Log.w(TAG, "## location service/permission  not available!");
        }
    }

    /**
     * stop location tracking service
     */
    public void stopBackgroundLocation(){
        mFusedLocationClient.removeLocationUpdates(getPendingIntent());
    }

    /**
     * Request new location updates.
     */
    @SuppressLint("MissingPermission")
    private void trackLocation(){
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(BACKGROUND_UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        PendingIntent pendingIntent = getPendingIntent();
        // Removing first keeps a single active registration on this PendingIntent when start is
        // called repeatedly.
        mFusedLocationClient.removeLocationUpdates(pendingIntent);
        mFusedLocationClient.requestLocationUpdates(locationRequest, pendingIntent);
    }

}
