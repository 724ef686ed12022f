/*
 * Checks the Shaking map of the Quakes screen against local API servers: a tap on a place opens a
 * marker's info window, and its texts are read back. One test switches from felt reports to the
 * PGA layer through the layers popup and checks the key dialog. Another serves its own recent
 * quakes to check that only quakes from the last hour pulse, and that pulsing stops once the map
 * is left. A last test checks the PGA icon for low values without any screen.
 */
package nz.org.minolin.quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.domain.ShakingReport;
import nz.org.minolin.quake.fragment.ShakingFragment;
import stubs.server.QuakeApiStandIn;

/** The Shaking side of the Quakes screen, its layers, its key and the pulsing recent quakes. */
@RunWith(RobolectricTestRunner.class)
public class ShakingTest {

    @Before
    public void freshProcess() throws Exception {
        Ui.freshProcess();
    }

    @Test
    public void showsFeltAndStrongShakingLayersAndTheirKey() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            MainActivity activity = Ui.launch(null);
            Fragment shaking = openShaking(activity);

            // Felt reports layer: the cell of the MMI 5 report near Taupō.
            List<String> felt = tapWhenShown(shaking, -38.69, 176.08);
            // The info window texts go into the failure message, so a miss shows what the tap
            // found.
            assertTrue(felt.toString(), felt.contains(activity.getString(R.string.felt_reports)));
            assertTrue(felt.toString(), felt.contains("Moderate"));

            activity.findViewById(R.id.button_map_layers).performClick();
            Ui.idle(200);
            // The layers button opens a PopupWindow, read back as the latest one the application
            // shadow saw.
            PopupWindow layers = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(layers.isShowing());
            layers.getContentView().findViewById(R.id.shaking_layers_pga).performClick();
            Ui.idle(200);

            // Strong shaking as PGA: station WEL, 1.21 m/s/s is 0.12334 g; felt reports are hidden.
            List<String> strong = tapWhenShown(shaking, -41.28, 174.77);
            assertTrue(strong.toString(), strong.contains("Station: WEL"));
            assertTrue(strong.toString(), strong.contains("0.12334"));
            // The felt cell that matched before now gives no window at all.
            assertTrue(Ui.tapMap(shaking, new LatLng(-38.69, 176.08)).isEmpty());

            activity.findViewById(R.id.button_map_key).performClick();
            Ui.idle(200);
            // The key opens as a dialog, and its texts name the PGA layer but not the felt shaking
            // layer.
            Dialog key = ShadowDialog.getLatestDialog();
            List<String> keyTexts = Ui.texts(key.getWindow().getDecorView());
            assertTrue(keyTexts.toString(), keyTexts.contains(activity.getString(R.string.layer_pga)));
            assertFalse(keyTexts.toString(), keyTexts.contains(activity.getString(R.string.layer_shaking)));
        }
    }

    @Test
    public void onlyQuakesOfTheLastHourPulseOnTheShakingMap() throws Exception {
        // The recent quakes go in a temp file, which is removed when the JVM exits.
        File recentQuakes = File.createTempFile("recent-quakes", ".json");
        recentQuakes.deleteOnExit();
        // One quake is 10 minutes old and the other 2 hours old, with times written by
        // Instant.toString in ISO-8601 UTC.
        Files.write(recentQuakes.toPath(), ("{\"quakes\": ["
                + quake("2026p990001", Instant.now().minusSeconds(10 * 60), -38.66, 178.02, "10 km east of Gisborne") + ","
                + quake("2026p990002", Instant.now().minusSeconds(2 * 60 * 60), -45.5, 167.0, "In Fiordland")
                + "]}").getBytes(StandardCharsets.UTF_8));
        // Only the API server is started here, on the same port StandIns uses. The temp file is
        // handed over beside the sample data.
        try (QuakeApiStandIn api = QuakeApiStandIn.start(18080, new File("stubs/data/quake-api.json"), recentQuakes)) {
            MainActivity activity = Ui.launch(null);
            Fragment shaking = openShaking(activity);

            List<String> recent = tapWhenShown(shaking, -38.66, 178.02);
            assertTrue(recent.toString(), recent.contains("10 km east of Gisborne"));
            // The 2-hour-old quake in Fiordland has no marker to tap.
            assertTrue(Ui.tapMap(shaking, new LatLng(-45.5, 167.0)).isEmpty());

            // Back on the list the shaking map is gone, and its pulsing with it.
            activity.findViewById(R.id.switch_quakes_shaking_quakes).performClick();
            assertTrue(Ui.waitFor(() -> shaking.getActivity() == null));
            Ui.idle(500);
            // Duration.ZERO means the main looper has nothing scheduled, so no pulsing task is
            // still queued.
            assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        }
    }

    @Test
    public void strongShakingBelowTwoHundredthsOfGHasTheLowestPgaIcon() {
        // 0.098 m/s/s is 0.01 g, 0.3 m/s/s is 0.03 g.
        assertEquals(R.drawable.pga0, new ShakingReport("WEL", 2, -41.28, 174.77, 0.098, 0.05, 0, 0).getPgaImageResource());
        assertEquals(R.drawable.pga0_02, new ShakingReport("WEL", 3, -41.28, 174.77, 0.3, 0.05, 0, 0).getPgaImageResource());
    }

    private static String quake(String publicId, Instant time, double latitude, double longitude, String locality) {
        // Fields are joined by plain concatenation with no escaping, so a quote or backslash in an
        // id or locality would break the JSON.
        return "{\"publicID\": \"" + publicId + "\", \"time\": \"" + time + "\", \"latitude\": " + latitude
                + ", \"longitude\": " + longitude + ", \"depth\": 12.0, \"magnitude\": 4.8, \"locality\": \""
                + locality + "\", \"mmi\": 5, \"quality\": \"best\"}";
    }

    /** Waits for the quakes list, then taps Shaking on its Quakes/Shaking switch. */
    private static Fragment openShaking(MainActivity activity) {
        // Shaking is only pressed once the quakes list has rows, so the screen has loaded its data
        // first.
        assertTrue(Ui.waitFor(() -> {
            ListView list = activity.findViewById(R.id.listView);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        }));
        activity.findViewById(R.id.switch_quakes_shaking_shaking).performClick();
        // The tap only starts the switch; this waits until the shown fragment is a ShakingFragment
        // that has its view.
        assertTrue(Ui.waitFor(() -> Ui.shown(activity) instanceof ShakingFragment && Ui.shown(activity).getView() != null));
        return Ui.shown(activity);
    }


    /** Taps the place again and again until a marker there opens its info window. */
    private static List<String> tapWhenShown(Fragment fragment, double latitude, double longitude) {
        List<String> window = new ArrayList<>();
        // Each attempt adds whatever the tap opened, and the loop ends on the first non-empty
        // result. If the wait runs out, an empty list comes back.
        Ui.waitFor(() -> {
            window.addAll(Ui.tapMap(fragment, new LatLng(latitude, longitude)));
            return !window.isEmpty();
        });
        return window;
    }

}
