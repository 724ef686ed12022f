/*
 * Checks the pages reached from the Menu tab. FAQ and About load their web pages and the home
 * button goes back; the FAQ page's link handler sends some links to other apps; and the Menu tab
 * reopens the last page shown in it after another tab. Each test launches MainActivity, opens the
 * Menu tab and taps a menu row by index through Ui.tapMenuRow. It then reads the action bar title,
 * the shown fragment and the last URL the WebView shadow recorded.
 */
package nz.org.minolin.quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.fragment.AboutFragment;
import nz.org.minolin.quake.fragment.FaqFragment;
import nz.org.minolin.quake.fragment.HtmlFragment;
import nz.org.minolin.quake.fragment.MenuFragment;
import nz.org.minolin.quake.fragment.SettingsFragment;
import nz.org.minolin.quake.util.NavigationUtil;

/** Menu > FAQ and Menu > About open their pages in HtmlFragment, and back returns. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewWithoutSavedState.class)
public class MenuPagesTest {


    /** NavigationUtil is one per process: it outlives each test's activity, so it starts and ends empty. */
    @Before
    @After
    public void clearNavigationHistory() {
        NavigationUtil.getInstance().resetNavHistory();
    }

    @Test
    public void faqAndAboutOpenTheirPagesAndBackReturns() {
        MainActivity activity = Ui.launch(null);
        Ui.idle(300);
        activity.findViewById(R.id.nav_menu).performClick();
        Ui.idle(300);

        // Row 2 opens the FAQ; the tests below also rely on row 4 opening About and row 3 opening
        // Settings.
        Ui.tapMenuRow(activity, 2);
        assertTrue(Ui.shown(activity) instanceof FaqFragment);
        assertEquals("FAQ", title(activity));
        assertEquals(activity.getString(R.string.minolin_faq_url), loadedUrl(activity));

        // Home in the action bar pops back to the menu list rather than leaving the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Ui.idle(300);
        assertTrue(Ui.shown(activity) instanceof MenuFragment);
        assertEquals("Menu", title(activity));

        Ui.tapMenuRow(activity, 4);
        assertTrue(Ui.shown(activity) instanceof AboutFragment);
        RecyclerView aboutList = activity.findViewById(R.id.about_list_view);
        String[] titles = activity.getResources().getStringArray(R.array.about_titles);
        assertEquals(Arrays.asList(titles), Ui.texts(aboutList));

        // Position 1 of the About list must load entry 1 of about_urls, so the titles and URLs
        // arrays have to stay in matching order.
        aboutList.findViewHolderForAdapterPosition(1).itemView.performClick();
        Ui.idle(300);
        assertTrue(Ui.shown(activity) instanceof HtmlFragment);
        assertEquals("About", title(activity));
        assertEquals(activity.getResources().getStringArray(R.array.about_urls)[1], loadedUrl(activity));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        Ui.idle(300);
        assertTrue(Ui.shown(activity) instanceof AboutFragment);
        assertEquals(Arrays.asList(titles), Ui.texts(activity.findViewById(R.id.about_list_view)));
    }

    @Test
    public void pageLinksOtherThanWebLinksGoToAnotherApp() {
        MainActivity activity = Ui.launch(null);
        Ui.idle(300);
        activity.findViewById(R.id.nav_menu).performClick();
        Ui.idle(300);
        Ui.tapMenuRow(activity, 2);
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // True means the client handled the link itself by starting an ACTION_VIEW intent with the
        // same URI, read here from the application's started activities.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.org"));
        Intent mail = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:info@example.org"), mail.getData());

        // Both an https and an ftp link return false, so the WebView keeps them instead of handing
        // them on.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/faq.html"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "ftp://example.org/data.csv"));
    }

    @Test
    public void menuTabReopensItsLastPageAfterAnotherTab() {
        MainActivity activity = Ui.launch(null);
        Ui.idle(300);
        activity.findViewById(R.id.nav_menu).performClick();
        Ui.idle(300);
        Ui.tapMenuRow(activity, 3);

        // Leaving for Volcanoes and coming back to Menu must show Settings again, not the menu
        // list, which depends on the navigation history kept between tabs.
        activity.findViewById(R.id.nav_volcanoes).performClick();
        Ui.idle(300);
        activity.findViewById(R.id.nav_menu).performClick();
        Ui.idle(300);
        assertTrue(Ui.shown(activity) instanceof SettingsFragment);
        assertEquals("Settings", title(activity));
    }



    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.actionBarTitle)).getText().toString();
    }

    private static String loadedUrl(MainActivity activity) {
        // Reads the last URL passed to the WebView as recorded by its Robolectric shadow; no page
        // is fetched.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }
}
