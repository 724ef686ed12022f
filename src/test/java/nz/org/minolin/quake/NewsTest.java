/*
 * Checks the news features with StandIns running for each test. The Menu tab's badge counts three
 * unread stories, and opening News lists them and clears the badge. A tapped story loads in
 * HtmlFragment, and its share button builds a chooser around a text intent. A second test launches
 * MainActivity twice in one process to check that stories read in the first launch are not counted
 * in the next. A third puts a story title extra on the activity's intent and switches to Menu to
 * check that the named story opens. Ui.waitFor is used wherever stories arrive later.
 */
package nz.org.minolin.quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.fragment.HtmlFragment;
import nz.org.minolin.quake.fragment.NewsFragment;

/** The news badge on Menu, the News page, a story in its own page and sharing it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewWithoutSavedState.class)
public class NewsTest {

    @Before
    public void freshProcess() throws Exception {
        Ui.freshProcess();
    }

    @Test
    public void unreadBadgeClearsOnNewsAndAStoryOpensAndShares() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            MainActivity activity = Ui.launch(null);
            // The badge text is the unread count, and all three stories start unread.
            assertTrue(Ui.waitFor(() -> "3".equals(menuBadge(activity))));

            RecyclerView stories = openNews(activity);
            assertEquals(Arrays.asList("Magnitude 5.4 quake near Wellington",
                    "Volcanic alert level raised for Whakaari", "How to report a felt quake"), titles(stories));
            // Opening News marks the stories read, so the badge is no longer visible and menuBadge
            // returns null.
            assertNull(menuBadge(activity));

            stories.getChildAt(0).performClick();
            // Waits for both the fragment and its view, because the WebView is looked up next.
            assertTrue(Ui.waitFor(() -> Ui.shown(activity) instanceof HtmlFragment && Ui.shown(activity).getView() != null));
            WebView page = activity.findViewById(R.id.webView);
            assertEquals("http://localhost:18080/mbl/news/wellington-quake", shadowOf(page).getLastLoadedUrl());

            activity.findViewById(R.id.share_button_layout).performClick();
            Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The share button starts a chooser, so the share intent is read from its
            // EXTRA_INTENT; its text is the story title, a colon, then the story URL.
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Magnitude 5.4 quake near Wellington: http://localhost:18080/mbl/news/wellington-quake",
                    share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void readStoriesAreNotUnreadOnTheNextStart() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            MainActivity first = Ui.launch(null);
            assertTrue(Ui.waitFor(() -> "3".equals(menuBadge(first))));
            openNews(first);

            // The second launch shares the process with the first, so the read state left by
            // openNews carries over; the badge is checked only after the stories have loaded.
            MainActivity next = Ui.launch(null);
            assertTrue(Ui.waitFor(() -> next.getNewsManager().getAllNewsStories() != null));
            assertNull(menuBadge(next));
        }
    }

    @Test
    public void aNotifiedStoryOpensWhenTheStoriesAreAlreadyLoaded() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            MainActivity activity = Ui.launch(null);
            // Waits for the stories first, so the title extra is matched against stories already
            // loaded.
            assertTrue(Ui.waitFor(() -> activity.getNewsManager().getAllNewsStories() != null));
            // The news notification's extra, as UANotificationBuilder puts it.
            activity.getIntent().putExtra(NewsFragment.EXTRA_NEWS_TITLE, "How to report a felt quake");
            ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_menu);
            assertTrue(Ui.waitFor(() -> Ui.shown(activity) instanceof HtmlFragment));
            assertEquals("http://localhost:18080/mbl/news/felt-reports",
                    shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        }
    }

    /** Menu tab, then its News row; waits for the stories. */
    private static RecyclerView openNews(MainActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_menu);
        assertTrue(Ui.waitFor(() -> activity.findViewById(R.id.menuList) != null));
        ListView menu = activity.findViewById(R.id.menuList);
        Ui.idle(100);
        // Row 0 of the menu list is News; the click passes its view and item id as a real tap
        // would.
        menu.performItemClick(menu.getChildAt(0), 0, menu.getItemIdAtPosition(0));
        // Waits for all three rows to be laid out, since titles reads only child views.
        assertTrue(Ui.waitFor(() -> {
            RecyclerView stories = activity.findViewById(R.id.newsList);
            return stories != null && stories.getChildCount() == 3;
        }));
        return activity.findViewById(R.id.newsList);
    }

    /**
     * Reads only the attached child views, so it sees just the rows the RecyclerView has laid out.
     */
    private static List<String> titles(RecyclerView stories) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < stories.getChildCount(); i++) {
            titles.add(((TextView) stories.getChildAt(i).findViewById(R.id.news_title)).getText().toString());
        }
        return titles;
    }

    /** The unread count shown on the Menu tab, or null when none is shown. */
    private static String menuBadge(MainActivity activity) {
        // The badge is looked up inside the bottom navigation; a missing view and a hidden one
        // both count as no badge.
        TextView badge = activity.findViewById(R.id.bottom_nav).findViewById(R.id.badge_text_view);
        return badge != null && badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

}
