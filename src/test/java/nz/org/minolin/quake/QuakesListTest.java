/*
 * Runs one long scenario on the quakes list under Robolectric with StandIns started: the first
 * load, two spinner changes, a manual refresh and the info popup. The request paths the api
 * recorded tie the filter to what the list asks for: the first load asks with intensity=3, and the
 * refresh after position 5 asks with intensity=8. Each step relies on the state the step before it
 * left, so reordering steps changes what is expected.
 */
package nz.org.minolin.quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.util.NavigationUtil;

/** The quakes list at the chosen intensity, with pull to refresh, empty text and info popup. */
@RunWith(RobolectricTestRunner.class)
public class QuakesListTest {

    @Before
    public void clearNavigationHistory() {
        // The history is a singleton that outlives an activity that is never stopped.
        NavigationUtil.getInstance().resetNavHistory();
    }

    @Test
    public void listsQuakesAtTheChosenIntensity() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            MainActivity activity = Ui.launch(null);
            ListView list = activity.findViewById(R.id.listView);
            // The test waits on a row's text rather than on the count, so the count below is read
            // only after the data has arrived.
            assertTrue(Ui.waitFor(() -> Ui.texts(list).contains("Strong near Wellington")));
            assertEquals(4, list.getCount());
            assertTrue(standIns.api.requests().contains("/quakes.protobuf?intensity=3"));

            Spinner filter = activity.findViewById(R.id.spinner_intensity_filter);
            filter.setSelection(3);
            // Position 3 leaves one of the four quakes, and the spinner labels it "Strong and
            // above".
            assertTrue(Ui.waitFor(() -> list.getCount() == 1));
            assertEquals("Strong and above", ((TextView) filter.getSelectedView().findViewById(R.id.text_intensity)).getText().toString());

            filter.setSelection(5);
            TextView empty = activity.findViewById(R.id.empty_list_text_view);
            // Position 5 leaves no quakes, so the empty view shows the no-quakes text and not the
            // error text.
            assertTrue(Ui.waitFor(() -> empty.isShown()
                    && empty.getText().toString().equals(activity.getString(R.string.minolin_quake_empty_list))));

            SwipeRefreshLayout pull = activity.findViewById(R.id.layout_pull_to_refresh);
            pull.setRefreshing(true);
            // The listener runs only on a user pull, so the test shows the spinner and then calls
            // the listener itself.
            refreshListener(pull).onRefresh();
            assertTrue(Ui.waitFor(() -> !pull.isRefreshing()));
            List<String> requests = standIns.api.requests();
            // The last recorded path is the refresh, made at the filter that position 5 set.
            assertEquals("/quakes.protobuf?intensity=8", requests.get(requests.size() - 1));

            activity.findViewById(R.id.infoButton).performClick();
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertTrue(Ui.texts(info.getWindow().getDecorView()).get(0).contains("Pull down to refresh."));
        }
    }

    /** The listener the fragment set, as a pull down on the list calls it. */
    private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout layout) throws Exception {
        // This is the same reflection as in QuakeRulesTest: the private field name must match the
        // SwipeRefreshLayout in use.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(layout);
    }
}
