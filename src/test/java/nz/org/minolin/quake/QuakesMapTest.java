package nz.org.minolin.quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.fragment.QuakesListFragment;
import nz.org.minolin.quake.fragment.QuakesMapFragment;
import nz.org.minolin.quake.util.NavigationUtil;

/** J4: the Map switch shows the quakes as markers, filtered by intensity, with the map key. */
@RunWith(RobolectricTestRunner.class)
public class QuakesMapTest {

    private static final LatLng WELLINGTON_QUAKE = new LatLng(-41.29, 174.78);
    private static final LatLng CHRISTCHURCH_QUAKE = new LatLng(-43.53, 172.64);

    @Before
    public void clearNavigationHistory() {
        // The history is a singleton that outlives an activity that is never stopped.
        NavigationUtil.getInstance().resetNavHistory();
    }

    @Test
    public void mapShowsQuakeMarkersAtTheChosenIntensity() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            MainActivity activity = Ui.launch(null);
            ListView list = activity.findViewById(R.id.listView);
            assertTrue(Ui.waitFor(() -> list.getChildCount() > 0));
            activity.findViewById(R.id.tab_button_map).performClick();
            assertTrue(Ui.waitFor(() -> shown(activity) instanceof QuakesMapFragment && loadingDone()));

            assertTrue(tapMap(shown(activity), CHRISTCHURCH_QUAKE).contains("5 km south of Christchurch"));

            Spinner filter = shown(activity).getView().findViewById(R.id.spinner_intensity_filter);
            filter.setSelection(3);
            assertTrue(Ui.waitFor(() -> standIns.api.requests().contains("/quakes.protobuf?intensity=6") && loadingDone()));
            assertFalse(tapMap(shown(activity), CHRISTCHURCH_QUAKE).contains("5 km south of Christchurch"));
            List<String> window = tapMap(shown(activity), WELLINGTON_QUAKE);
            assertTrue(window.contains("10 km north-west of Wellington"));
            assertTrue(window.contains("5.4"));

            shown(activity).getView().findViewById(R.id.button_map_key).performClick();
            assertEquals("Map key", Ui.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
            ShadowDialog.getLatestDialog().dismiss();

            shown(activity).getView().findViewById(R.id.tab_button_list).performClick();
            assertTrue(Ui.waitFor(() -> shown(activity) instanceof QuakesListFragment));
            ListView strongList = activity.findViewById(R.id.listView);
            assertTrue(Ui.waitFor(() -> strongList.getCount() == 1));
        }
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The loading progress dialog has been shown and is gone again. */
    private static boolean loadingDone() {
        Dialog progress = ShadowDialog.getLatestDialog();
        return progress != null && !progress.isShowing();
    }

    /** Taps the map of the screen where the place is drawn; gives the texts of the info window then shown. */
    private static List<String> tapMap(Fragment screen, LatLng place) {
        SupportMapFragment mapFragment = (SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        assertTrue(Ui.waitFor(() -> map[0] != null));
        Point point = map[0].getProjection().toScreenLocation(place);
        View view = mapFragment.getView();
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        Ui.idle(200);
        return Ui.texts(view);
    }
}
