/*
 * Checks the rules the quakes list, details and map depend on. These are: a deleted quake stays
 * hidden except at one filter position, QuakeRequest and FeltRequest each give their listener a
 * fixed result for a wrong-typed or failed response, a missing or offline load explains the empty
 * list, and an open quake survives a tab switch. The UI tests drive MainActivity through
 * Robolectric, most of them inside a StandIns block. The request test skips the network and hands
 * responses straight to the requests through Volley's ExecutorDelivery on the main looper. Pull to
 * refresh is triggered by reading the listener that SwipeRefreshLayout holds and calling it
 * directly.
 */
package nz.org.minolin.quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.ExecutorDelivery;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.domain.FeltReportCollection;
import nz.org.minolin.quake.enums.Intensity;
import nz.org.minolin.quake.fragment.QuakeDetailsFragment;
import nz.org.minolin.quake.fragment.QuakesListFragment;
import nz.org.minolin.quake.network.FeltRequest;
import nz.org.minolin.quake.network.QuakeRequest;
import nz.org.minolin.quake.proto.Haz_pb;
import nz.org.minolin.quake.util.NavigationUtil;

/** The rules the quakes list, details and map rest on. */
@RunWith(RobolectricTestRunner.class)
public class QuakeRulesTest {

    /**
     * The location text of the quake the tests expect to be marked deleted; it shows in the sixth
     * row once the filter is at position 6.
     */
    private static final String DELETED_QUAKE = "5 km east of Palmerston North";

    @Before
    public void clearNavigationHistory() {
        // The history is a singleton that outlives an activity that is never stopped.
        NavigationUtil.getInstance().resetNavHistory();
    }

    @Test
    public void deletedQuakesAreDroppedExceptAtUnnoticeable() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            MainActivity activity = Ui.launch(null);
            ListView list = activity.findViewById(R.id.listView);
            // The stand-in sends five quakes at Weak, one of them deleted.
            assertTrue(Ui.waitFor(() -> list.getCount() == 4));

            ((Spinner) activity.findViewById(R.id.spinner_intensity_filter)).setSelection(6);
            // Position 6 of the intensity spinner lists six rows, against four at the default, and
            // the deleted quake is one of them.
            assertTrue(Ui.waitFor(() -> list.getCount() == 6));
            // getView builds the row from the adapter, because the ListView holds children only
            // for rows laid out on screen, and index 5 need not be one of them.
            View deletedRow = list.getAdapter().getView(5, null, list);
            assertTrue(Ui.texts(deletedRow).contains(DELETED_QUAKE));
            assertTrue(Ui.texts(deletedRow).contains("Deleted"));
            // A deleted quake's row opens no details.
            list.performItemClick(deletedRow, 5, 0);
            // The wait gives any navigation the click might start time to happen before the check
            // that the list is still shown.
            Ui.idle(300);
            assertTrue(Ui.shown(activity) instanceof QuakesListFragment);

            // Fetched by its public id, the deleted quake is dropped: the details show no quake.
            MainActivity byId = Ui.launch(new Intent().putExtra(QuakeDetailsFragment.EXTRA_IN__PUBLIC_ID, "2026p891876"));
            // Waiting until report_share_view is shown means the details screen has laid out, so
            // quake_info_view being hidden below is a settled result.
            assertTrue(Ui.waitFor(() -> Ui.shown(byId) instanceof QuakeDetailsFragment
                    && byId.findViewById(R.id.report_share_view).isShown()));
            assertTrue(standIns.api.requests().contains("/quake/2026p891876.protobuf"));
            assertFalse(byId.findViewById(R.id.quake_info_view).isShown());
        }
    }

    @Test
    public void wrongTypeOrFailedResponseGivesNoQuakes() {
        // Collects what each request hands its listener, in delivery order; the list takes Object
        // so that nulls and a FeltReportCollection both fit.
        List<Object> results = new ArrayList<>();
        // ExecutorDelivery posts each result to the main looper's handler, so nothing reaches
        // results until the looper idles below.
        ExecutorDelivery delivery = new ExecutorDelivery(new Handler(Looper.getMainLooper()));
        QuakeRequest quakes = new QuakeRequest(Intensity.Weak, results::add);
        // A News message is the wrong type for a quakes request, and the expected result is null.
        delivery.postResponse(quakes, Response.success(Haz_pb.News.getDefaultInstance(), null));
        delivery.postError(quakes, new VolleyError("server down"));
        // Built with the same public id and geohash value that the details tests expect in the
        // felt request path.
        FeltRequest felt = new FeltRequest("2026p912345", "5", results::add);
        // A Quakes message is the wrong type for a felt request.
        delivery.postResponse(felt, Response.success(Haz_pb.Quakes.getDefaultInstance(), null));
        delivery.postError(felt, new VolleyError("server down"));
        // Runs the four posted deliveries in the order they were posted, which is the order the
        // indices below check: quakes wrong type, quakes error, felt wrong type, felt error.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, results.size());
        assertNull(results.get(0));
        assertNull(results.get(1));
        // Felt reports of the wrong type are an empty collection, a failure is null.
        assertEquals(0, ((FeltReportCollection) results.get(2)).getTotal());
        assertNull(results.get(3));
    }

    @Test
    public void serverDownOrOfflineShowsWhyThereAreNoQuakes() throws Exception {
        // No StandIns is started in this test, so the list is expected to end on the error text
        // and not on the no-quakes text that QuakesListTest sees.
        MainActivity activity = Ui.launch(null);
        TextView empty = activity.findViewById(R.id.empty_list_text_view);
        assertTrue(Ui.waitFor(() -> empty.isShown()
                && empty.getText().toString().equals(activity.getString(R.string.minolin_error_empty_list))));

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SwipeRefreshLayout pull = activity.findViewById(R.id.layout_pull_to_refresh);
        // setRefreshing(true) only shows the spinner and does not call the listener, so the test
        // calls onRefresh itself, as a pull would, then checks that the fragment clears the state.
        pull.setRefreshing(true);
        refreshListener(pull).onRefresh();
        // Offline, nothing is sent and the refresh ends at once, with the offline dialog.
        assertFalse(pull.isRefreshing());
        // The offline dialog is expected straight after onRefresh returns, with no wait in
        // between.
        Dialog offline = ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());
        assertTrue(Ui.texts(offline.getWindow().getDecorView())
                .contains(activity.getString(R.string.quakes_list_refresh_offline_dialog_message)));
    }

    @Test
    public void quakeOpenAtWeakIsShownAgainAfterAnotherTab() throws Exception {
        try (StandIns ignored = StandIns.start()) {
            MainActivity activity = Ui.launch(null);
            ListView list = activity.findViewById(R.id.listView);
            assertTrue(Ui.waitFor(() -> list.getChildCount() > 0));
            ((Spinner) activity.findViewById(R.id.spinner_intensity_filter)).setSelection(0);
            Ui.idle(300);
            list.performItemClick(list.getChildAt(0), 0, 0);
            assertTrue(Ui.waitFor(() -> Ui.shown(activity) instanceof QuakeDetailsFragment));

            BottomNavigationView navigation = activity.findViewById(R.id.bottom_nav);
            // Leaving for the Report tab and coming back must bring back the details screen with
            // the same quake, not the list.
            navigation.setSelectedItemId(R.id.nav_report);
            Ui.idle(300);
            navigation.setSelectedItemId(R.id.nav_quakes);
            assertTrue(Ui.waitFor(() -> Ui.shown(activity) instanceof QuakeDetailsFragment
                    && Ui.texts(activity.findViewById(R.id.quake_info_view)).contains("10 km north-west of Wellington")));
        }
    }


    /** The listener the list fragment set, as a pull down on the list calls it. */
    private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout layout) throws Exception {
        // Reads SwipeRefreshLayout's private listener field by name; if the library has no field
        // by that name, getDeclaredField throws NoSuchFieldException and the test stops before any
        // assertion.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(layout);
    }
}
