/*
 * Launches MainActivity with no intent and checks that the Quakes tab is selected, its list shown
 * and its title set. It then selects each bottom tab in turn and checks the fragment it shows. The
 * tab and screen arrays are paired by index, so a tab and its screen must stay in the same
 * position.
 */
package nz.org.minolin.quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.fragment.MenuFragment;
import nz.org.minolin.quake.fragment.QuakesListFragment;
import nz.org.minolin.quake.fragment.ReportFragment;
import nz.org.minolin.quake.fragment.VolcanoesFragment;
import nz.org.minolin.quake.util.NavigationUtil;

/** The start opens the Quakes tab, and each bottom tab loads its screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The navigation history lives in a process-wide singleton, so it is cleared before launch to
     * keep an earlier test's pages from being reopened.
     */
    @Before
    public void clearNavigationHistory() {
        NavigationUtil.getInstance().resetNavHistory();
    }

    @Test
    public void opensOnQuakesAndEachTabLoadsItsScreen() {
        MainActivity activity = Ui.launch(null);
        Ui.idle(300);
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_nav);
        assertEquals(R.id.nav_quakes, navigation.getSelectedItemId());
        assertTrue(Ui.shown(activity) instanceof QuakesListFragment);
        assertEquals(activity.getString(R.string.title_quakes), ((android.widget.TextView) activity.findViewById(R.id.actionBarTitle)).getText().toString());

        // Quakes comes last so the loop also checks a return to the first tab.
        int[] tabs = {R.id.nav_report, R.id.nav_volcanoes, R.id.nav_menu, R.id.nav_quakes};
        Class<?>[] screens = {ReportFragment.class, VolcanoesFragment.class, MenuFragment.class, QuakesListFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            navigation.setSelectedItemId(tabs[i]);
            Ui.idle(200);
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(Ui.shown(activity)));
        }
    }

}
