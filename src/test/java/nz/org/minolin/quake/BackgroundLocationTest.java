package nz.org.minolin.quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;


import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.domain.Rule;
import nz.org.minolin.quake.domain.UATag;
import nz.org.minolin.quake.enums.Intensity;
import nz.org.minolin.quake.fragment.NotificationAddFragment;
import nz.org.minolin.quake.location.BackgroundLocationServiceBroadcastReceiver;
import nz.org.minolin.quake.location.LocationUtil;

/**
 * A near-my-location rule starts background location updates; each new place (a fix from the
 * device's LocationManager, sent by the fused client to BackgroundLocationServiceBroadcastReceiver)
 * moves the rule's tag; BOOT_COMPLETED starts the updates again.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationTest {

    private Application app;
    private LocationManager locationManager;

    /** Each test is a new process: the app's singletons and memories from earlier tests are dropped. */
    @Before
    public void freshProcess() throws Exception {
        Ui.freshProcess();
        Field lastTag = BackgroundLocationServiceBroadcastReceiver.class.getDeclaredField("lastUATag");
        lastTag.setAccessible(true);
        // lastUATag is static and outlives a test in the same JVM. Without this, the previous
        // test's tag would carry over.
        lastTag.set(null, "");

        app = RuntimeEnvironment.getApplication();
        // Granted up front so no permission check stops the location path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void nearMyLocationRuleMovesWithTheDevice() {
        // The first near tag comes from this last known fix.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(-41.29, 174.78));
        MainActivity activity = Ui.openNotificationRules();
        activity.findViewById(R.id.add_rule_button).performClick();
        Ui.idle(300);
        Ui.pickRuleOption(activity, R.id.intensity_select, 3);
        Ui.pickRuleOption(activity, R.id.location_select, NotificationAddFragment.NEAR_MY_LOCATION_INDEX);
        activity.findViewById(R.id.infoButton).performClick();
        Ui.idle(300);
        // The tag is intensity@place, with the place rounded to the nearest half degree, longitude
        // first: 174.78 gives 175.0e and -41.29 gives 41.5s.
        assertTrue(UATag.getAllUATags().contains("strong@175.0e41.5s"));

        move(-36.85, 174.76);
        // An exact set: the old near tag is gone and only the new one is added. -36.85 gives
        // 37.0s. The other three tags are present in every test here.
        assertEquals(tags("moderate@all_locations", "news", "val", "strong@175.0e37.0s"), UATag.getAllUATags());
    }

    @Test
    public void bootRestartsUpdatesOnlyForANearMyLocationRule() {
        boot();
        move(-36.85, 174.76);
        // Boot with no near-my-location rule starts no updates, so this fix changes nothing.
        assertEquals(tags("moderate@all_locations", "news", "val"), UATag.getAllUATags());

        saveNearMyLocationRule();
        boot();
        // 170.50 gives 170.5e and -45.87 gives 46.0s.
        move(-45.87, 170.50);
        assertEquals(tags("moderate@all_locations", "news", "val", "strong@170.5e46.0s"), UATag.getAllUATags());
    }

    @Test
    public void nearbyFixKeepsTheTagAndUpdatesStopWithoutTheRule() {
        Rule rule = saveNearMyLocationRule();
        boot();
        // Both fixes round to 175.0e41.5s, so the tag stays as it is.
        move(-41.31, 174.83);
        move(-41.40, 174.90);
        assertEquals(tags("moderate@all_locations", "news", "val", "strong@175.0e41.5s"), UATag.getAllUATags());
        // The arguments are longitude then latitude, the reverse of move(). -122.26 is 0.24 from
        // 122.5, giving 122.5w. 37.74 is 0.24 from 37.5, giving 37.5n.
        assertEquals("122.5w37.5n", LocationUtil.encodeLocationCoordinates(-122.26, 37.74));
        assertEquals("175.0e41.0s", LocationUtil.encodeLocationCoordinates(175.0, -41.0));

        // The rule is gone but updates still come: the first one stops them and moves nothing.
        rule.delete();
        move(-36.85, 174.76);
        assertEquals(tags("moderate@all_locations", "news", "val"), UATag.getAllUATags());
        // No listener remains, so the updates have stopped.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    /** A near-my-location rule stored as NotificationListFragment stores a new rule. */
    private Rule saveNearMyLocationRule() {
        // Longitude first: 174.78, -41.29 encodes to 175.0e41.5s.
        Rule rule = new Rule(Intensity.Strong, LocationUtil.encodeLocationCoordinates(174.78, -41.29),
                app.getString(R.string.near_my_location));
        // Saved in the same order as NotificationListFragment's listener: place row, then the
        // rule.
        rule.saveCustomLocation();
        rule.save();
        return rule;
    }

    /** The device has started up: Android sends BOOT_COMPLETED to the app's receivers. */
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Receivers run on the main looper. Idling delivers the broadcast and whatever it starts
        // before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device gets a fix; everything it sets off on the main thread runs. */
    private void move(double latitude, double longitude) {
        shadowOf(locationManager).simulateLocation(location(latitude, longitude));
        // Idling delivers the fix and any tag change it causes before the test checks the tags.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }


    private static Set<String> tags(String... tags) {
        return new HashSet<>(Arrays.asList(tags));
    }
}
