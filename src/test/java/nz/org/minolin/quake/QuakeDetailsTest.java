/*
 * Drives MainActivity under Robolectric to the quake details screen in two ways: by clicking the
 * first row of the quakes list, and by launching with a public id in the intent. Each test starts
 * StandIns in try-with-resources, so it is closed when the test ends, and reads the request paths
 * its api recorded to check what the details screen fetched. The felt reports are checked in two
 * places: in a map marker's info window and in the summary dialog behind the reports tab button.
 * The offline test cuts the network only after the list has loaded, so it affects only the details
 * screen's fetches.
 */
package nz.org.minolin.quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;


import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.fragment.QuakeDetailsFragment;
import nz.org.minolin.quake.util.NavigationUtil;

/** A quake's details, from a list row or from its public id, with its felt reports. */
@RunWith(RobolectricTestRunner.class)
public class QuakeDetailsTest {

    @Before
    public void clearNavigationHistory() {
        // The history is a singleton that outlives an activity that is never stopped.
        NavigationUtil.getInstance().resetNavHistory();
    }

    @Test
    public void rowShowsTheQuakeWithItsFeltReports() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            MainActivity activity = Ui.launch(null);
            ListView list = activity.findViewById(R.id.listView);
            // Clicking needs a laid-out row, and getChildAt(0) has nothing to return until the
            // list has children.
            assertTrue(Ui.waitFor(() -> list.getChildCount() > 0));
            list.performItemClick(list.getChildAt(0), 0, 0);

            // The felt request's geohash is 5 on this path but 6 in publicIdShowsThatQuake; both
            // paths are asserted exactly, so a change in how either path picks it breaks one of
            // the two tests.
            assertTrue(Ui.waitFor(() -> Ui.shown(activity) instanceof QuakeDetailsFragment
                    && standIns.api.requests().contains("/felt/report?publicID=2026p912345&geohash=5")
                    && Ui.loadingDone()));
            assertEquals("Quake Details", ((TextView) activity.findViewById(R.id.actionBarTitle)).getText().toString());
            List<String> info = Ui.texts(activity.findViewById(R.id.quake_info_view));
            // containsAll checks membership only, so this test does not fix the order of the texts
            // inside quake_info_view.
            assertTrue(info.containsAll(Arrays.asList("5.4", "Strong near Wellington", "10 km north-west of Wellington")));

            // A felt report marker: one Light report where it was felt.
            List<String> window = Ui.tapMap(Ui.shown(activity), new LatLng(-41.51, 173.96));
            // Compared in order: the heading, then each intensity with its count, then the total.
            assertEquals(Arrays.asList("Felt reports", "Light", "1", "Total", "1"), window);

            activity.findViewById(R.id.tab_button_reports).performClick();
            Dialog summary = ShadowDialog.getLatestDialog();
            assertTrue(summary.isShowing());
            // The counts add up to the total, 1 + 2 + 2 + 1 = 6, and the last entry is the
            // dialog's Close button text.
            assertEquals(Arrays.asList("Felt reports", "Weak", "1", "Light", "2", "Moderate", "2", "Strong", "1", "Total", "6", "Close"),
                    Ui.texts(summary.getWindow().getDecorView()));
        }
    }

    @Test
    public void offlineTheQuakeShowsWithoutItsFeltReportsAndNoLoadingStays() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            MainActivity activity = Ui.launch(null);
            ListView list = activity.findViewById(R.id.listView);
            assertTrue(Ui.waitFor(() -> list.getChildCount() > 0));
            // The network is cut only after the list has loaded, so it affects only the fetches
            // the details screen makes.
            shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            list.performItemClick(list.getChildAt(0), 0, 0);

            assertTrue(Ui.waitFor(() -> Ui.shown(activity) instanceof QuakeDetailsFragment
                    && Ui.texts(activity.findViewById(R.id.quake_info_view)).contains("10 km north-west of Wellington")));
            // The fixed wait gives any late loading dialog time to appear before the loop checks
            // that none is still showing.
            Ui.idle(300);
            // getShownDialogs covers every dialog shown so far, so a progress dialog that was
            // opened and never dismissed fails this loop.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                assertFalse(dialog.isShowing());
            }
        }
    }

    @Test
    public void publicIdShowsThatQuake() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            // With EXTRA_IN__PUBLIC_ID set, the activity opens on the details screen and no list
            // row is clicked.
            MainActivity activity = Ui.launch(new Intent().putExtra(QuakeDetailsFragment.EXTRA_IN__PUBLIC_ID, "2026p910200"));

            assertTrue(Ui.waitFor(() -> Ui.shown(activity) instanceof QuakeDetailsFragment
                    && Ui.texts(activity.findViewById(R.id.quake_info_view)).contains("15 km east of Taupō")));
            // Asserted once the text is on screen, so by then the request for this one quake's
            // protobuf path has been made.
            assertTrue(standIns.api.requests().contains("/quake/2026p910200.protobuf"));
            assertTrue(Ui.waitFor(() -> standIns.api.requests().contains("/felt/report?publicID=2026p910200&geohash=6")
                    && Ui.loadingDone()));
            activity.findViewById(R.id.tab_button_reports).performClick();
            // Two reports, 1 Weak and 1 Moderate, make a Total of 2.
            assertEquals(Arrays.asList("Felt reports", "Weak", "1", "Moderate", "1", "Total", "2", "Close"),
                    Ui.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        }
    }



}
