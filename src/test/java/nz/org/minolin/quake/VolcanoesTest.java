/*
 * Drives the Volcanoes tab under Robolectric from a cleared process state, with the StandIns
 * object opened in try-with-resources so it is closed when each test ends. The first test reaches
 * the tab through the bottom navigation, waits for the list, checks names and alert levels, opens
 * the levels summary for the top row, then switches to the map and taps a volcano to read its info
 * window. The second test launches straight to the tab with a volcano id. It holds the Volley
 * queue until the activity is in the background, then checks that the map screen is up after the
 * activity resumes.
 */
package nz.org.minolin.quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.fragment.VolcanoesMapFragment;
import nz.org.minolin.quake.network.MinoLinAPIClient;

/** The Volcanoes tab, its list with alert levels, the levels summary and the volcanoes map. */
@RunWith(RobolectricTestRunner.class)
// A phone-sized screen, so the map's 200 px bounds padding leaves room for the volcanoes.
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class VolcanoesTest {

    /**
     * Runs before every test and ahead of any launch, so no test reaches an earlier test's
     * application through a cached instance.
     */
    @Before
    public void freshProcess() throws Exception {
        Ui.freshProcess();
    }

    @Test
    public void listsVolcanoesByLevelWithSummaryAndMap() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            MainActivity activity = Ui.launch(null);
            Ui.idle(200);
            ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_volcanoes);
            // The list view is null until the tab's fragment has a view; requiring exactly six
            // rows means a partly loaded list never passes.
            assertTrue(Ui.waitFor(() -> {
                RecyclerView list = activity.findViewById(R.id.volcano_list);
                return list != null && list.getChildCount() == 6;
            }));
            RecyclerView list = activity.findViewById(R.id.volcano_list);
            // Texts come in layout order, name then level for each row: highest level first, and
            // names sorted alphabetically within a level (Ruapehu before Taupō, Auckland before
            // Taranaki before Tongariro).
            assertEquals(Arrays.asList("Whakaari/White Island", "2", "Ruapehu", "1", "Taupō", "1",
                    "Auckland Volcanic Field", "0", "Taranaki", "0", "Tongariro", "0"), Ui.texts(list));

            list.getChildAt(0).performClick();
            Ui.idle(200);
            // The row tap opens a dialog; the newest dialog shown is taken as the summary.
            Dialog summary = ShadowDialog.getLatestDialog();
            assertTrue(summary.isShowing());
            List<String> levels = Ui.texts(summary.getWindow().getDecorView());
            // The list of texts is the failure message, so a miss shows everything the dialog
            // held.
            assertTrue(levels.toString(), levels.contains(activity.getString(R.string.val_activity_2)));
            // Closing the summary lets the next tap reach the activity's map button.
            summary.findViewById(R.id.close).performClick();

            activity.findViewById(R.id.map_button).performClick();
            // The map is a child fragment inside the screen's view, so the view must exist as well
            // as the right fragment.
            assertTrue(Ui.waitFor(() -> Ui.shown(activity) instanceof VolcanoesMapFragment && Ui.shown(activity).getView() != null));
            // The expected window names Whakaari/White Island, so this is where that volcano is
            // drawn.
            List<String> window = tap(Ui.shown(activity), -37.52, 177.18);
            assertEquals(Arrays.asList("Whakaari/White Island", "Alert level", "2",
                    activity.getString(R.string.val_activity_2)), window);
        }
    }

    @Test
    public void aNotifiedVolcanoArrivingInTheBackgroundIsShownOnReturn() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            // A slow network: the requests wait until the app is in the background.
            RequestQueue network = MinoLinAPIClient.getInstance().getRequestQueue();
            // With the queue stopped, requests made during setup wait instead of being sent.
            network.stop();
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, Ui.launcher(
                    new Intent().putExtra("init_page_item", R.id.nav_volcanoes).putExtra("volcano-id", "ruapehu"))).setup();
            // The app goes to the background before any response can arrive.
            app.pause().stop();
            network.start();
            // Restarting the queue lets the held requests go out; the wait ends once the API has
            // seen the alert-levels request.
            assertTrue(Ui.waitFor(() -> standIns.api.requests().contains("/volcano/val.protobuf")));
            // Gives the response time to be handled while the activity is still stopped.
            Ui.idle(500);
            app.start().resume();
            // On return, the map screen for the notified volcano must be shown.
            assertTrue(Ui.waitFor(() -> Ui.shown(app.get()) instanceof VolcanoesMapFragment));
        }
    }

    /** Taps the map at the place, as a finger would; gives the texts of the info window it opens. */
    private static List<String> tap(Fragment fragment, double latitude, double longitude) {
        SupportMapFragment mapFragment = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        assertTrue(Ui.waitFor(() -> map[0] != null));
        // Runs pending main-looper work after the map is ready, so the projection below uses the
        // camera as it stands after that work.
        Ui.idle(200);
        Point point = map[0].getProjection().toScreenLocation(new LatLng(latitude, longitude));
        View mapView = mapFragment.getView();
        long time = SystemClock.uptimeMillis();
        // A DOWN and then an UP at the same point 50 ms later form a single tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        Ui.idle(100);
        return Ui.texts(mapView);
    }
}
