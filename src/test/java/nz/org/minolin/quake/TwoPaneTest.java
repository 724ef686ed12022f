/*
 * Runs the main activity in a large landscape configuration, with a list and a detail pane side by
 * side. The first test, with local servers, checks three things: picking a quake fills the detail
 * pane, picking a volcano moves the detail map's camera, and a menu page opens in the detail pane
 * with its own title beside the Menu title. The second test walks into an About page and back with
 * the second title's back button. The third checks that the Shaking view survives the activity
 * being recreated.
 */
package nz.org.minolin.quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.adapter.VolcanoAdapter;
import nz.org.minolin.quake.fragment.AboutFragment;
import nz.org.minolin.quake.fragment.FaqFragment;
import nz.org.minolin.quake.fragment.HtmlFragment;
import nz.org.minolin.quake.fragment.ShakingFragment;
import nz.org.minolin.quake.util.NavigationUtil;

/** On a large screen (layout-sw600dp) the lists drive the detail pane, menu pages open there under the second title. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1024dp-h768dp-land", shadows = WebViewWithoutSavedState.class)
public class TwoPaneTest {

    /** NavigationUtil is one per process: it outlives each test's activity, so it starts and ends empty. */
    @Before
    @After
    public void clearNavigationHistory() {
        NavigationUtil.getInstance().resetNavHistory();
    }

    @Test
    public void listsDriveTheDetailPaneAndMenuPagesOpenUnderTheSecondTitle() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            MainActivity activity = Ui.launch(null);
            ListView quakes = activity.findViewById(R.id.listView);
            // Waits for the quake list to fill from the API server before tapping.
            assertTrue(Ui.waitFor(() -> quakes.getCount() > 0));
            View detail = activity.findViewById(R.id.frame_detail_view);
            // The text is checked absent first, so its presence after the click comes from picking
            // row 2.
            assertFalse(Ui.texts(detail).contains("5 km south of Christchurch"));
            quakes.performItemClick(quakes.getChildAt(2), 2, quakes.getItemIdAtPosition(2));
            Ui.idle(300);
            assertTrue(Ui.texts(detail).contains("5 km south of Christchurch"));

            activity.findViewById(R.id.nav_volcanoes).performClick();
            Ui.idle(300);
            RecyclerView volcanoes = activity.findViewById(R.id.volcano_list);
            // More than one child is needed, since the item at position 1 is used.
            assertTrue(Ui.waitFor(() -> volcanoes.getAdapter() != null && volcanoes.getChildCount() > 1));
            GoogleMap map = Ui.map(detailFragment(activity));
            LatLng ruapehu = ((VolcanoAdapter) volcanoes.getAdapter()).getItem(1).getLatLng();
            // The camera must start elsewhere, or the check after the click would prove nothing.
            assertNotEquals(ruapehu, map.getCameraPosition().target);
            volcanoes.findViewHolderForAdapterPosition(1).itemView.performClick();
            Ui.idle(300);
            assertEquals(ruapehu, map.getCameraPosition().target);

            activity.findViewById(R.id.nav_menu).performClick();
            Ui.idle(300);
            // Menu row 2 is the FAQ, which opens in the detail pane under the second title while
            // the first title still reads Menu.
            Ui.tapMenuRow(activity, 2);
            assertTrue(detailFragment(activity) instanceof FaqFragment);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.actionBarTitle2View).getVisibility());
            assertEquals("FAQ", text(activity, R.id.actionBarTitle2Text));
            assertEquals("Menu", text(activity, R.id.actionBarTitle));
            // The FAQ page's WebView has loaded the FAQ url from the resources.
            assertEquals(activity.getString(R.string.minolin_faq_url),
                    shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl());
        }
    }

    @Test
    public void secondTitleBackReturnsFromAnAboutPageToTheList() {
        MainActivity activity = Ui.launch(null);
        Ui.idle(300);
        activity.findViewById(R.id.nav_menu).performClick();
        Ui.idle(300);
        // Row 4 of the menu is About, and its first item opens an HtmlFragment in the detail pane.
        Ui.tapMenuRow(activity, 4);
        RecyclerView about = activity.findViewById(R.id.about_list_view);
        about.findViewHolderForAdapterPosition(0).itemView.performClick();
        Ui.idle(300);
        assertTrue(detailFragment(activity) instanceof HtmlFragment);
        assertEquals("About", text(activity, R.id.actionBarTitle2Text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionBarTitle2Back).getVisibility());

        // The second title's back button returns to the About list and then hides itself.
        activity.findViewById(R.id.actionBarTitle2Back).performClick();
        Ui.idle(300);
        assertTrue(detailFragment(activity) instanceof AboutFragment);
        // The list shows the about_titles array, in order.
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.about_titles)),
                Ui.texts(activity.findViewById(R.id.about_list_view)));
        assertEquals(View.GONE, activity.findViewById(R.id.actionBarTitle2Back).getVisibility());
    }

    @Test
    public void theShakingViewIsRestoredWhenTheActivityIsRecreated() {
        // An ActivityController is kept so the activity can be recreated as on a configuration
        // change.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, Ui.launcher(null)).setup();
        Ui.idle(300);
        Ui.shown(app.get()).getView().findViewById(R.id.switch_quakes_shaking_shaking).performClick();
        assertTrue(Ui.waitFor(() -> Ui.shown(app.get()) instanceof ShakingFragment));

        // recreate destroys and rebuilds the activity through saved state. The pause and resume
        // that follow bring it back to the foreground before the check.
        app.recreate();
        Ui.idle(300);
        app.pause().resume();
        Ui.idle(300);
        assertTrue(Ui.shown(app.get()) instanceof ShakingFragment);
    }

    private static Fragment detailFragment(MainActivity activity) {
        // Returns the fragment in the detail container, or null if it holds none.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_detail_view);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

}
