/*
 * Drives the Report tab of MainActivity under Robolectric with StandIns started, and checks the
 * queue messages recorded by its sqs. Sending needs a location, which comes from a last-known fix
 * or a simulated update. The permission flow runs in order: the prominent disclosure dialog, the
 * rationale snackbar, then the system request, which the test answers by calling
 * onRequestPermissionsResult itself. The success test checks that the queued JSON carries MMI,
 * Latitude and Longitude and that the success dialog with its impact button appears. The failure
 * test stops the queue before sending, and the denial test checks the snackbars and that Send
 * shows the disclosure again.
 */
package nz.org.minolin.quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import nz.org.minolin.quake.activity.MainActivity;

/** A felt report sent from the Report tab reaches the SQS queue; the denial and queue-down paths. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /** Each test is a new app process: the app's singletons would keep an earlier test's context. */
    @Before
    public void freshSingletons() throws Exception {
        Ui.freshProcess();
    }

    @Test
    public void reportFromReportTabReachesQueueWithIntensityAndLocation() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            ActivityController<MainActivity> controller = openReportTab();
            MainActivity activity = controller.get();
            // The fix is set before the permission flow starts, so it is already in place whenever
            // the screen asks for it.
            setLastKnownLocation(activity, -41.29, 174.78);
            ShadowActivity.PermissionsRequest request = answerDisclosureAndRationale(activity);
            // The request started by the rationale's action must name fine location as its first
            // permission.
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
            // Granting the permission in the shadow application is what makes later permission
            // checks pass; the result callback below does not change them.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            // The system permission dialog pauses the activity; it resumes after the answer.
            controller.pause();
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            controller.resume();
            Ui.idle(300);

            // One swipe forward, two Next clicks and one Prev click leave the pager two pages past
            // its starting page, and the test expects the report from there to carry MMI 4.
            swipeToNextPage(activity.findViewById(R.id.pager));
            activity.findViewById(R.id.button_next).performClick();
            activity.findViewById(R.id.button_next).performClick();
            activity.findViewById(R.id.button_prev).performClick();
            activity.findViewById(R.id.submitReportButton).performClick();

            assertTrue(Ui.waitFor(() -> standIns.sqs.messages().size() == 1));
            // The message body is parsed as JSON, and its location must equal the last-known fix
            // to within 1e-9.
            JSONObject report = new JSONObject(standIns.sqs.messages().get(0));
            assertEquals(4, report.getInt("MMI"));
            assertEquals(-41.29, report.getDouble("Latitude"), 1e-9);
            assertEquals(174.78, report.getDouble("Longitude"), 1e-9);
            // The latest dialog must be the success popup, which is told apart from the disclosure
            // by its btn_view_impact view.
            assertTrue(Ui.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.btn_view_impact) != null));
            assertTrue(Ui.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                    .contains(activity.getString(R.string.report_success_message)));
        }
    }

    @Test
    public void queueDownShowsFailureAndNoSuccessPopup() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            // The permission is granted before the tab opens, and this test answers no disclosure
            // or rationale.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            MainActivity activity = openReportTab().get();
            // No last-known fix: the location comes from the updates the screen asks for.
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(-43.53);
            location.setLongitude(172.63);
            location.setTime(System.currentTimeMillis());
            // There is no last-known fix here, so the location reaches the screen only as a
            // simulated update.
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
            Ui.idle(300);
            // The queue stops after the location has arrived, so the send has a location and fails
            // only at the queue.
            standIns.sqs.stop();

            activity.findViewById(R.id.submitReportButton).performClick();

            // The failure text is looked for in the activity's own window, not in a dialog.
            assertTrue(Ui.waitFor(() -> Ui.texts(activity.getWindow().getDecorView()).contains("Report submission failed.")));
            // getShownDialogs covers every dialog shown during the test, so a success popup that
            // was shown and then dismissed also fails this check.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                assertTrue(dialog.findViewById(R.id.btn_view_impact) == null);
            }
        }
    }

    @Test
    public void deniedLocationShowsSnackbarsAndSendAsksAgain() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            MainActivity activity = openReportTab().get();
            // Cancel on the first disclosure leads to the forever-denied explanation, which
            // differs from the plain denied text checked below.
            disclosure(activity).findViewById(R.id.dialog_cancel).performClick();
            assertTrue(Ui.waitFor(() -> shows(activity, R.string.permission_denied_forever_explanation)));

            // With no location, Send shows the disclosure again.
            activity.findViewById(R.id.submitReportButton).performClick();
            // Send reopens the disclosure, so the same disclosure and rationale steps run again.
            ShadowActivity.PermissionsRequest request = answerDisclosureAndRationale(activity);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            assertTrue(Ui.waitFor(() -> shows(activity, R.string.permission_denied_explanation)));
            // Neither denial sent anything to the queue.
            assertTrue(standIns.sqs.messages().isEmpty());
        }
    }

    /**
     * Builds MainActivity from a launcher intent and runs setup, which takes it to resumed, then
     * selects the Report tab; the fixed waits let each stage settle. It returns the controller so
     * that a test can pause and resume the activity.
     */
    private static ActivityController<MainActivity> openReportTab() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Ui.idle(300);
        ((BottomNavigationView) controller.get().findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_report);
        Ui.idle(300);
        return controller;
    }

    /**
     * Stores a GPS fix stamped with the current time as the location manager's last-known location
     * for the GPS provider.
     */
    private static void setLastKnownLocation(Context context, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The prominent disclosure dialog on screen now. */
    private static Dialog disclosure(MainActivity activity) {
        // Asserting here makes every caller fail at the dialog step if the disclosure is missing
        // or not showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Ui.texts(dialog.getWindow().getDecorView())
                .contains(activity.getString(R.string.location_prominent_disclosure)));
        return dialog;
    }

    /** Yes on the disclosure, OK on the rationale snackbar: the system permission request. */
    private static ShadowActivity.PermissionsRequest answerDisclosureAndRationale(MainActivity activity) {
        // OK on the disclosure brings up the rationale snackbar, and clicking its action starts
        // the system request; the request the shadow activity recorded is what this method
        // returns.
        disclosure(activity).findViewById(R.id.dialog_ok).performClick();
        assertTrue(Ui.waitFor(() -> shows(activity, R.string.permission_rationale)));
        // The snackbar action is found by a search of visible views only, which returns null when
        // none is visible, so this click needs a snackbar on screen.
        visibleView(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_action).performClick();
        Ui.idle(100);
        return shadowOf(activity).getLastRequestedPermission();
    }

    private static boolean shows(MainActivity activity, int stringId) {
        // Needs one text in the window to equal the string in full; a text that only contains it
        // does not match.
        return Ui.texts(activity.getWindow().getDecorView()).contains(activity.getString(stringId));
    }

    /**
     * Searches depth first, skips any view that is not VISIBLE together with all its children, and
     * returns the first match in child order, or null.
     */
    private static View visibleView(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = visibleView(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger swipe from right to left across the pager. */
    private static void swipeToNextPage(ViewPager pager) {
        // Event times count from now: the down event is at the start, a move comes every 10 ms,
        // and the up event is at 110 ms.
        long start = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float x = pager.getWidth() * 0.9f;
        // Ten moves of 8% each carry the finger from 90% to 10% of the width; on a 1000 px pager,
        // for example, from x 900 to x 100.
        float step = pager.getWidth() * 0.08f;
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, x - i * step, y, 0));
        }
        // The up event lands where the last move ended, so the pager sees no extra jump before the
        // release.
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, x - 10 * step, y, 0));
        Ui.idle(100);
    }
}
