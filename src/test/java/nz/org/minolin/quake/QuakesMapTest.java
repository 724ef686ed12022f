/*
 * Switches from the quakes list to the map and checks the markers by tapping the map at known
 * quake positions and reading the texts that come back. Changing the map's own intensity spinner
 * sends a new quakes request, which removes the Christchurch marker and keeps Wellington's.
 * Switching back to the list then shows that filter's single row. The map key button opens a
 * dialog, which is dismissed before the test leaves the map.
 */
package nz.org.minolin.quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;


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

/** The Map switch shows the quakes as markers, filtered by intensity, with the map key. */
@RunWith(RobolectricTestRunner.class)
public class QuakesMapTest {

    /**
     * Tap targets on the map for the Wellington and Christchurch quakes.
     */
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
            // The map tab is clicked only after the list has rows, so the list's first load has
            // already finished.
            assertTrue(Ui.waitFor(() -> list.getChildCount() > 0));
            activity.findViewById(R.id.tab_button_map).performClick();
            assertTrue(Ui.waitFor(() -> Ui.shown(activity) instanceof QuakesMapFragment));

            // The map loads its quakes once it is ready, so the list's finished progress dialog
            // says nothing about them yet: tap until the marker is there.
            assertTrue(Ui.waitFor(() -> Ui.tapMap(Ui.shown(activity), CHRISTCHURCH_QUAKE).contains("5 km south of Christchurch")));

            Spinner filter = Ui.shown(activity).getView().findViewById(R.id.spinner_intensity_filter);
            // Position 3 is the filter the list labels "Strong and above"; from the map it leads
            // to the intensity=6 request.
            filter.setSelection(3);
            // The test waits for both the request and the end of loading, so the taps below see
            // the filtered markers.
            assertTrue(Ui.waitFor(() -> standIns.api.requests().contains("/quakes.protobuf?intensity=6") && Ui.loadingDone()));
            // At this filter the Christchurch quake is gone, so a tap there returns no text about
            // it.
            assertFalse(Ui.tapMap(Ui.shown(activity), CHRISTCHURCH_QUAKE).contains("5 km south of Christchurch"));
            List<String> window = Ui.tapMap(Ui.shown(activity), WELLINGTON_QUAKE);
            assertTrue(window.contains("10 km north-west of Wellington"));
            assertTrue(window.contains("5.4"));

            Ui.shown(activity).getView().findViewById(R.id.button_map_key).performClick();
            assertEquals("Map key", Ui.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
            // Dismissed so that the dialog is not left on top when the list comes back.
            ShadowDialog.getLatestDialog().dismiss();

            Ui.shown(activity).getView().findViewById(R.id.tab_button_list).performClick();
            assertTrue(Ui.waitFor(() -> Ui.shown(activity) instanceof QuakesListFragment));
            ListView strongList = activity.findViewById(R.id.listView);
            // The list keeps the filter chosen on the map: one row, the same as position 3 gives
            // in QuakesListTest.
            assertTrue(Ui.waitFor(() -> strongList.getCount() == 1));
        }
    }



}
