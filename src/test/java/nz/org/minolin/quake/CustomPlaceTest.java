/*
 * Drives the custom-place flow of a notification rule under Robolectric. Each test opens the rules
 * list, adds a Light rule and picks the custom location row, then builds CustomLocationActivity
 * from the intent the main activity started for result. A place is set either by a long press on
 * the map or by a search in SearchLocationActivity. Because each activity is built on its own,
 * returnResult passes every finished activity's result back to its caller through the shadow. The
 * tick then saves the rule, and the checks read the Airship channel tags and the AppDB rule
 * location names. chooseCustomLocation sets the activity field that tick and ruleTexts read, so it
 * must run first.
 */
package nz.org.minolin.quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.urbanairship.UAirship;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import nz.org.minolin.quake.activity.CustomLocationActivity;
import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.activity.SearchLocationActivity;
import nz.org.minolin.quake.fragment.NotificationAddFragment;
import nz.org.minolin.quake.sqlite.AppDB;

/** A custom place for a rule, from a pin dropped in CustomLocationActivity or a search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class CustomPlaceTest {

    /**
     * Dropdown position of the Light intensity; choosing it is why every saved tag below starts
     * with light@.
     */
    private static final int LIGHT = 1;

    /**
     * Set by chooseCustomLocation and read by tick, ruleTexts and the result hand-off, so each
     * test calls chooseCustomLocation before them.
     */
    private MainActivity activity;

    /**
     * The channel starts with only the news and val tags, so each tag assertion can compare the
     * whole set and see exactly what the rule added.
     */
    @Before
    public void freshProcess() throws Exception {
        Ui.freshProcess();
        UAirship.shared().getChannel().setTags(new HashSet<>(Arrays.asList("news", "val")));
    }

    @Test
    public void aDroppedPinBecomesTheRulesPlace() {
        ShadowActivity.IntentForResult started = chooseCustomLocation();
        // Built from the intent the rules screen started, so the map activity starts with whatever
        // that intent carries.
        CustomLocationActivity map = Robolectric.buildActivity(CustomLocationActivity.class, started.intent)
                .setup().get();
        Ui.idle(200);
        longPressTheMiddleOf(map.getSupportFragmentManager().findFragmentById(R.id.map).getView());
        assertEquals("Dropped pin (-41.0,173.0)", text(map, R.id.custom_location_name));
        // After a dropped pin the button reads Set; the next test shows it reading Cancel once the
        // pin is cleared.
        assertEquals(map.getString(R.string.set), text(map, R.id.set));
        map.findViewById(R.id.set).performClick();
        // Set finished the map activity; returnResult asserts it is finishing and delivers its
        // result code and intent to the main activity.
        returnResult(activity, started, map);
        // Only the start of the text is checked, since more follows the second opening
        // parenthesis.
        assertTrue(text(activity, R.id.text_location_select).startsWith("Dropped pin (-41.0,173.0) (-4"));
        tick();

        // The tag is the intensity, then longitude 173.0 followed by e and latitude 41.0 followed
        // by s, for the pin at (-41.0,173.0); news and val stay as they were.
        assertEquals(new HashSet<>(Arrays.asList("news", "val", "light@173.0e41.0s")), tags());
        // The place name is stored against the tag, which is how the rule list can show it by
        // name.
        assertEquals(Arrays.asList("Dropped pin (-41.0,173.0)"),
                AppDB.getSingleton().getRuleLocationNames("light@173.0e41.0s"));
        assertTrue(ruleTexts().containsAll(Arrays.asList("Light and above", "Dropped pin (-41.0,173.0)")));

        // Opened again, the rule shows its place and saving it keeps the same tag and row.
        ((RecyclerView) activity.findViewById(R.id.notification_rule_list)).getChildAt(1).performClick();
        Ui.idle(200);
        assertEquals("Dropped pin (-41.0,173.0)", text(activity, R.id.text_location_select));
        // Full equality on both the tag set and the name list proves saving unchanged adds neither
        // a second tag nor a second name.
        tick();
        assertEquals(new HashSet<>(Arrays.asList("news", "val", "light@173.0e41.0s")), tags());
        assertEquals(Arrays.asList("Dropped pin (-41.0,173.0)"),
                AppDB.getSingleton().getRuleLocationNames("light@173.0e41.0s"));
    }

    @Test
    public void aClearedPinCancelsAndTheRuleAsksForAPlace() {
        ShadowActivity.IntentForResult started = chooseCustomLocation();
        CustomLocationActivity map = Robolectric.buildActivity(CustomLocationActivity.class, started.intent)
                .setup().get();
        Ui.idle(200);
        View mapView = map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        longPressTheMiddleOf(mapView);
        // A 50 ms tap near the top-left corner, away from the pin, clears the dropped pin, after
        // which the button turns to Cancel.
        long down = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Ui.idle(100);
        assertEquals(map.getString(R.string.cancel), text(map, R.id.set));
        map.findViewById(R.id.set).performClick();
        // Cancel finishes the map activity without a result intent, so the main activity receives
        // no place.
        assertNull(shadowOf(map).getResultIntent());

        returnResult(activity, started, map);
        // Remembering the latest dialog lets the next check prove the tick opened a new one rather
        // than finding an older one still recorded.
        Dialog before = ShadowDialog.getLatestDialog();
        tick();
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.no_location),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString());
        // No rule was saved, so only the starting tags remain.
        assertEquals(new HashSet<>(Arrays.asList("news", "val")), tags());
    }

    @Test
    public void aSearchedPlaceBecomesTheRulesPlaceAndAFailedSearchListsNothing() throws Exception {
        // StandIns is AutoCloseable here, so try-with-resources closes it even when an assertion
        // fails.
        try (StandIns standIns = StandIns.start()) {
            ShadowActivity.IntentForResult started = chooseCustomLocation();
            CustomLocationActivity map = Robolectric.buildActivity(CustomLocationActivity.class, started.intent)
                    .setup().get();
            Ui.idle(200);
            map.findViewById(R.id.searchView).performClick();
            // The search is started for result by the map activity, not the main one, so its
            // result goes back to map.
            ShadowActivity.IntentForResult searchStarted = shadowOf(map).getNextStartedActivityForResult();
            SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class,
                    searchStarted.intent).setup().get();
            ListView results = search.findViewById(R.id.search_result_list);
            ((SearchView) search.findViewById(R.id.searchView)).setQuery("Palmerston", false);
            // The query is answered later, so the test waits until the adapter holds exactly two
            // places.
            assertTrue(Ui.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 2));
            assertEquals("Palmerston North (-40.5,175.5)", results.getAdapter().getItem(0));
            assertEquals("Palmerston (-45.5,170.5)", results.getAdapter().getItem(1));

            // A click on position 0 with a null view picks Palmerston North, the first result.
            results.performItemClick(null, 0, 0);
            returnResult(map, searchStarted, search);
            assertEquals("Palmerston North (-40.5,175.5)", text(map, R.id.custom_location_name));
            map.findViewById(R.id.set).performClick();
            returnResult(activity, started, map);
            tick();
            // Longitude 175.5 and latitude 40.5 of the chosen place give the tag, in the same form
            // as a dropped pin.
            assertEquals(new HashSet<>(Arrays.asList("news", "val", "light@175.5e40.5s")), tags());
            assertTrue(ruleTexts().contains("Palmerston North (-40.5,175.5)"));

            // With the places service gone the search lists nothing.
            standIns.places.stop();
            // A new search activity is built from the same intent so its list starts without the
            // earlier results.
            SearchLocationActivity offline = Robolectric.buildActivity(SearchLocationActivity.class,
                    searchStarted.intent).setup().get();
            ListView none = offline.findViewById(R.id.search_result_list);
            ((SearchView) offline.findViewById(R.id.searchView)).setQuery("Wellington", false);
            // The adapter is still set when the search fails, and it holds zero items.
            assertTrue(Ui.waitFor(() -> none.getAdapter() != null));
            assertEquals(0, none.getAdapter().getCount());
        }
    }

    /** Rules → Add rule → Light → Custom location, which starts CustomLocationActivity. */
    private ShadowActivity.IntentForResult chooseCustomLocation() {
        // Reassigns the shared activity field, so each call starts from a freshly opened rules
        // screen.
        activity = Ui.openNotificationRules();
        activity.findViewById(R.id.add_rule_button).performClick();
        Ui.idle(200);
        Ui.pickRuleOption(activity, R.id.intensity_select, LIGHT);
        Ui.pickRuleOption(activity, R.id.location_select, NotificationAddFragment.CUSTOM_LOCATION_INDEX);
        // Picking the custom row starts an activity for result instead of filling the field, so
        // that request is taken and its target class checked.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CustomLocationActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** A long press in the middle of the map, where the camera starts on the centre of New Zealand. */
    private static void longPressTheMiddleOf(View map) {
        // Centre of the view in pixels; dividing by 2f keeps the half pixel of an odd size.
        float x = map.getWidth() / 2f;
        float y = map.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the press while the main looper's clock moves one second makes the map treat it
        // as a long press; the up event then carries the later time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Ui.idle(100);
    }


    /**
     * The info button is the action bar tick that saves the rule.
     */
    private void tick() {
        activity.findViewById(R.id.infoButton).performClick();
        Ui.idle(200);
    }

    /** Hands the finished activity's result back to the one that started it. */
    private static void returnResult(Activity caller, ShadowActivity.IntentForResult started, Activity finished) {
        // Fails early if the activity did not finish, since its result would not yet be final.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        Ui.idle(200);
    }

    private List<String> ruleTexts() {
        return Ui.texts(activity.findViewById(R.id.notification_rule_list));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Copies the channel tags into a HashSet so assertEquals compares them as sets, regardless of
     * order.
     */
    private static HashSet<String> tags() {
        return new HashSet<>(UAirship.shared().getChannel().getTags());
    }
}
