/*
 * Drives NotificationAddFragment from the rules list. It adds, edits and deletes a rule for a
 * defined place, walks through the dialog each missing choice raises before a magnitude and depth
 * rule is saved, and covers a near-my-location rule that passes the disclosure and permission
 * request before saving at the device's fix. Every save is checked through the Airship channel
 * tags, which start as news and val so any change is the rule's own tag, and some saves also
 * through AppDB or the list texts. openRules must run first because tick, ruleRow, ruleTexts and
 * text read the activity field.
 */
package nz.org.minolin.quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.urbanairship.UAirship;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.fragment.NotificationAddFragment;
import nz.org.minolin.quake.sqlite.AppDB;

/** Add, edit and delete a notification rule in NotificationAddFragment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class NotificationAddTest {

    // Dropdown positions in new_rule_intensities, new_rule_locations, new_rule_magnitudes and
    // new_rule_depths.
    private static final int LIGHT = 1;
    private static final int STRONG = 3;
    private static final int WELLINGTON = 11;
    /**
     * MAG5 and DEPTH40 together give the tag mag5_depth40.
     */
    private static final int MAG5 = 2;
    private static final int DEPTH40 = 1;

    private MainActivity activity;

    /**
     * With only news and val at the start, each assertion can compare the full tag set.
     */
    @Before
    public void freshProcess() throws Exception {
        Ui.freshProcess();
        UAirship.shared().getChannel().setTags(new HashSet<>(Arrays.asList("news", "val")));
    }

    @Test
    public void addADefinedPlaceRuleThenEditAndDeleteIt() {
        openRules();
        activity.findViewById(R.id.add_rule_button).performClick();
        Ui.idle(200);
        Ui.pickRuleOption(activity, R.id.intensity_select, STRONG);
        Ui.pickRuleOption(activity, R.id.location_select, WELLINGTON);
        tick();
        // A defined place gives a tag of the intensity and the place name joined by @.
        assertEquals(set("news", "val", "strong@wellington"), tags());
        assertTrue(ruleTexts().containsAll(Arrays.asList("Strong and above", "Wellington")));

        // A tap on the rule opens it with its choices; a new intensity replaces its tag.
        ruleRow(1).performClick();
        Ui.idle(200);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container)
                instanceof NotificationAddFragment);
        assertEquals("Strong and above", text(R.id.text_intensity_select));
        assertEquals("Wellington", text(R.id.text_location_select));
        // Changing only the intensity replaces strong@wellington with light@wellington rather than
        // adding a second tag.
        Ui.pickRuleOption(activity, R.id.intensity_select, LIGHT);
        tick();
        assertEquals(set("news", "val", "light@wellington"), tags());

        // Delete asks first; only Yes removes the rule.
        ruleRow(1).performClick();
        Ui.idle(200);
        activity.findViewById(R.id.delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirm_delete_rule),
                ((TextView) confirm.findViewById(R.id.dialog_text)).getText().toString());
        // Cancel leaves the rule and its tag in place.
        confirm.findViewById(R.id.dialog_cancel).performClick();
        assertEquals(set("news", "val", "light@wellington"), tags());
        activity.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        Ui.idle(200);
        assertEquals(set("news", "val"), tags());
        // With no rules left, row 1 shows the empty-list placeholder.
        assertEquals(activity.getString(R.string.quake_notifications_empty), ruleTexts().get(1));
    }

    @Test
    public void missingChoicesShowTheirDialogsThenAMagnitudeDepthRuleIsSaved() {
        openRules();
        activity.findViewById(R.id.add_rule_button).performClick();
        Ui.idle(200);
        // Each tick with a choice missing opens a new dialog naming the first one still missing,
        // in the order intensity, location, magnitude, depth.
        assertEquals(activity.getString(R.string.no_intensity), tickExpectingDialog());
        Ui.pickRuleOption(activity, R.id.intensity_select, STRONG);
        assertEquals(activity.getString(R.string.no_location), tickExpectingDialog());

        // A place chosen on the intensity page asks for nothing on the magnitude page.
        Ui.pickRuleOption(activity, R.id.location_select, NotificationAddFragment.NEAR_MY_LOCATION_INDEX);
        activity.findViewById(R.id.magnitude).performClick();
        assertEquals(activity.getString(R.string.no_magnitude), tickExpectingDialog());
        Ui.pickRuleOption(activity, R.id.magnitude_select, MAG5);
        assertEquals(activity.getString(R.string.no_depth), tickExpectingDialog());
        Ui.pickRuleOption(activity, R.id.depth_select, DEPTH40);
        tick();

        // The saved tag has no place part, even though near my location was picked on the
        // intensity page.
        assertEquals(set("news", "val", "mag5_depth40"), tags());
        assertTrue(ruleTexts().containsAll(Arrays.asList("Magnitude 5 and above", "Shallower than 40 km")));
    }

    @Test
    public void nearMyLocationAsksForPermissionThenSavesTheFix() {
        openRules();
        activity.findViewById(R.id.add_rule_button).performClick();
        Ui.idle(200);
        Ui.pickRuleOption(activity, R.id.intensity_select, STRONG);
        Ui.pickRuleOption(activity, R.id.location_select, NotificationAddFragment.NEAR_MY_LOCATION_INDEX);

        // Without permission: the disclosure, then the rationale whose OK asks for fine location
        // first.
        activity.findViewById(R.id.infoButton).performClick();
        Ui.idle(200);
        Dialog disclosure = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.bg_location_prominent_disclosure),
                ((TextView) disclosure.findViewById(R.id.dialog_text)).getText().toString());
        // OK on the disclosure leads to a snackbar, whose action makes the permission request
        // checked below.
        disclosure.findViewById(R.id.dialog_ok).performClick();
        Ui.idle(200);
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Ui.idle(200);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(request.requestedPermissions));
        // Background location too, as the settings screen grants it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The result is delivered by hand with a granted code; the unchanged tags show no rule is
        // saved yet.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(set("news", "val"), tags());

        // With permission the tick waits for a fix, then saves the rule at its rounded place.
        activity.findViewById(R.id.infoButton).performClick();
        Ui.idle(200);
        // A dialog stays showing while the tick waits for a fix.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-41.2865);
        here.setLongitude(174.7762);
        here.setTime(System.currentTimeMillis());
        // Simulating a GPS fix on the shadow LocationManager delivers it to the app's location
        // listener, which closes the dialog and saves the rule.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Ui.idle(300);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Here each coordinate lands on the nearest half degree: 174.7762 becomes 175.0 and
        // -41.2865 becomes 41.5 south.
        assertEquals(set("news", "val", "strong@175.0e41.5s"), tags());
        // The stored name is the near-my-location label, not the coordinates.
        assertEquals(Arrays.asList(activity.getString(R.string.near_my_location)),
                AppDB.getSingleton().getRuleLocationNames("strong@175.0e41.5s"));
        assertTrue(ruleTexts().containsAll(Arrays.asList("Strong and above",
                activity.getString(R.string.near_my_location))));

        // The new rule started background updates, so the next fix elsewhere moves it.
        Location gisborne = new Location(LocationManager.GPS_PROVIDER);
        gisborne.setLatitude(-38.66);
        gisborne.setLongitude(178.02);
        gisborne.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gisborne);
        Ui.idle(300);
        // -38.66, 178.02 lands on 38.5 south and 178.0 east, and the tag replaces the earlier one
        // instead of joining it.
        assertEquals(set("news", "val", "strong@178.0e38.5s"), tags());
    }

    private void openRules() {
        // Sets the activity field the other helpers read.
        activity = Ui.openNotificationRules();
    }


    /** The tick in the action bar. */
    private void tick() {
        activity.findViewById(R.id.infoButton).performClick();
        Ui.idle(200);
    }

    private String tickExpectingDialog() {
        // The previous latest dialog is kept so the check can tell a newly opened dialog from one
        // already recorded.
        Dialog before = ShadowDialog.getLatestDialog();
        tick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != before && dialog.isShowing());
        String message = ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString();
        // OK dismisses the dialog, so the next pick and tick start without it.
        dialog.findViewById(R.id.dialog_ok).performClick();
        return message;
    }

    private android.view.View ruleRow(int position) {
        RecyclerView list = activity.findViewById(R.id.notification_rule_list);
        // getChildAt counts laid-out rows, not adapter positions; the tests use row 1 for both the
        // rule and the placeholder.
        return list.getChildAt(position);
    }

    private List<String> ruleTexts() {
        return Ui.texts(activity.findViewById(R.id.notification_rule_list));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static HashSet<String> set(String... tags) {
        // Builds the expected tags as a set so they compare with tags() regardless of order.
        return new HashSet<>(Arrays.asList(tags));
    }

    private static HashSet<String> tags() {
        // Copies the channel tags so assertions compare sets, not order.
        return new HashSet<>(UAirship.shared().getChannel().getTags());
    }
}
