/*
 * Tests how notification rules turn into Airship channel tags and back, and how custom place rows
 * and background location updates change them. Rules are built directly, stored with
 * saveCustomLocation and then save, and checked three ways: through Rule.decode, through the
 * channel tags, and through the AppDB rule location rows. Location changes go in through the real
 * broadcast receiver rather than a direct call, and the main looper is idled before each check.
 */
package nz.org.minolin.quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationResult;
import com.urbanairship.UAirship;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nz.org.minolin.quake.domain.Rule;
import nz.org.minolin.quake.enums.Depth;
import nz.org.minolin.quake.enums.Intensity;
import nz.org.minolin.quake.enums.Magnitude;
import nz.org.minolin.quake.location.BackgroundLocationServiceBroadcastReceiver;
import nz.org.minolin.quake.location.LocationService;
import nz.org.minolin.quake.sqlite.AppDB;

/** The rules under notification rules and custom places: Airship tags of each rule kind, custom place rows, moved locations. */
@RunWith(RobolectricTestRunner.class)
public class RuleTagTest {

    private Application app;
    private String near;

    @Before
    public void freshProcess() throws Exception {
        Ui.freshProcess();
        // These two tags are not location rules. Keeping them in every expected set checks that
        // saving, deleting or moving a rule leaves other tags alone.
        UAirship.shared().getChannel().setTags(new HashSet<>(Arrays.asList("news", "val")));
        app = RuntimeEnvironment.getApplication();
        // This is the label a rule gets when its place is the phone's own location. The asserts
        // below compare row names with it.
        near = app.getString(R.string.near_my_location);
    }

    @Test
    public void eachRuleKindEncodesToItsTagAndDecodesBack() {
        Rule defined = new Rule(Intensity.Strong, "bay_of_plenty", "Bay of Plenty");
        assertEquals("strong@bay_of_plenty", defined.encode());
        // Decoding must give back the same tag, plus the title and subtitle the list shows; see
        // assertDecodes.
        assertDecodes("strong@bay_of_plenty", "Strong and above", "Bay of Plenty");

        assertEquals("mag6_depth", new Rule(Magnitude.Mag6, Depth.Depth).encode());
        assertDecodes("mag6_depth", "Magnitude 6 and above", "At any depth");

        // A custom place takes its name from its row.
        Rule custom = new Rule(Intensity.Light, "175.5e40.5s", "Palmerston North (-40.5,175.5)");
        // The row is saved before decoding, so the decode below can find the Palmerston North
        // name. Compare the case just after, where no row exists.
        custom.saveCustomLocation();
        assertEquals("light@175.5e40.5s", custom.encode());
        assertDecodes("light@175.5e40.5s", "Light and above", "Palmerston North (-40.5,175.5)");

        // A coordinate tag without a row (as after a reinstall) is near my location again.
        List<Rule> nml = Rule.decode("weak@174.5e41.0s", false);
        assertTrue(nml.get(0).isNearMyLocation());
        // Decoding alone leaves a row for this tag, named with the near-my-location label, as this
        // assert expects.
        assertEquals(Arrays.asList(near), AppDB.getSingleton().getRuleLocationNames("weak@174.5e41.0s"));

        // News and volcano tags are rules only where they are asked for.
        assertEquals("news", Rule.decode("news", true).get(0).encode());
        assertTrue(Rule.decode("val", true).get(0).isVabRule());
        assertTrue(Rule.decode("news", false).isEmpty());
        // The two tags decode to rules that are not equal, so one collection of rules can hold
        // both.
        assertNotEquals(Rule.decode("news", true).get(0), Rule.decode("val", true).get(0));

        // These tags decode to an empty list rather than throwing, so an unrecognised tag on the
        // channel just shows no rule.
        assertTrue(Rule.decode("strong@atlantis", false).isEmpty());
        assertTrue(Rule.decode("mag9_depth40", false).isEmpty());
    }

    @Test
    public void customPlacesSharingATagKeepItUntilTheLastIsDeleted() {
        Rule search = new Rule(Intensity.Light, "175.5e40.5s", "Palmerston North (-40.5,175.5)");
        Rule pin = new Rule(Intensity.Light, "175.5e40.5s", "Dropped pin (-40.5,175.5)");
        for (Rule rule : Arrays.asList(search, pin)) {
            rule.saveCustomLocation();
            rule.save();
        }
        // Both rules share one tag, so the channel holds it once, while getAllNotificationRules
        // still lists two rules, one per row.
        assertEquals(set("news", "val", "light@175.5e40.5s"), tags());
        assertEquals(2, Rule.getAllNotificationRules(false).size());

        // Deleting one of the two keeps the shared tag, because the other row still uses it.
        search.delete();
        assertEquals(set("news", "val", "light@175.5e40.5s"), tags());
        List<Rule> left = Rule.getAllNotificationRules(false);
        assertEquals(1, left.size());
        assertEquals("Dropped pin (-40.5,175.5)", left.get(0).getUiSubtitle());

        pin.delete();
        // Only the last delete removes the tag, and it leaves no rule location rows at all.
        assertEquals(set("news", "val"), tags());
        assertEquals(0, AppDB.getSingleton().getNumRuleLocations(null));
    }

    @Test
    public void aLocationThatRoundsToTheSameTagChangesNothing() {
        // This is a near-my-location rule: its name is the label, and its tag holds the rounded
        // coordinates of a known place.
        Rule nml = new Rule(Intensity.Strong, "175.0e41.5s", near);
        nml.saveCustomLocation();
        nml.save();

        // Wellington and a point 2 km away share the half-degree tag.
        locationUpdate(-41.30, 174.80);
        // Here -41.30, 174.80 lands on the same tag, 175.0e41.5s, so neither the tags nor the row
        // change.
        assertEquals(set("news", "val", "strong@175.0e41.5s"), tags());
        assertEquals(Arrays.asList(near), AppDB.getSingleton().getRuleLocationNames("strong@175.0e41.5s"));

        // The Chatham Islands do not: the rule, its tag and its row move there.
        locationUpdate(-43.95, -176.55);
        // Longitude -176.55 becomes 176.5w and latitude -43.95 becomes 44.0s. The old tag is gone,
        // and the row keeps the near-my-location label under the new tag.
        assertEquals(set("news", "val", "strong@176.5w44.0s"), tags());
        assertEquals(Arrays.asList(near), AppDB.getSingleton().getRuleLocationNames("strong@176.5w44.0s"));
    }

    /** A background location result, as the fused location client sends it to the receiver. */
    private void locationUpdate(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // This is an explicit intent to the receiver, carrying LocationService's update action;
        // the location travels as a LocationResult extra.
        Intent intent = new Intent(app, BackgroundLocationServiceBroadcastReceiver.class);
        intent.setAction(LocationService.ACTION_PROCESS_UPDATES);
        intent.putExtra(LocationResult.EXTRA_LOCATION_RESULT,
                LocationResult.create(Collections.singletonList(location)));
        app.sendBroadcast(intent);
        // Robolectric delivers the broadcast on the main looper, so idling it runs the receiver
        // before the caller's asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that a tag decodes to exactly one rule, that the rule encodes back to the same tag,
     * and the title and subtitle that rule shows.
     */
    private static void assertDecodes(String tag, String title, String subtitle) {
        List<Rule> rules = Rule.decode(tag, false);
        assertEquals(1, rules.size());
        assertEquals(tag, rules.get(0).encode());
        assertEquals(title, rules.get(0).getUiTitle());
        assertEquals(subtitle, rules.get(0).getUiSubtitle());
    }

    private static HashSet<String> set(String... tags) {
        return new HashSet<>(Arrays.asList(tags));
    }

    /**
     * Copies the channel tags into a HashSet, so the comparison with set(...) ignores order.
     */
    private static HashSet<String> tags() {
        return new HashSet<>(UAirship.shared().getChannel().getTags());
    }
}
