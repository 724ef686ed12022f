/*
 * Checks the notification rules list reached through Menu. It covers the rows the list builds from
 * channel tags set before launch, and the news and volcano switches that add or remove the news
 * and val tags. Each test seeds the channel tags, opens the list through openRules, finds each
 * switch by its row title and compares the whole tag set after every click.
 */
package nz.org.minolin.quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.urbanairship.UAirship;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.fragment.NotificationListFragment;

/** Menu → Notifications lists the rules stored as Airship tags, with the news and volcano switches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class NotificationRulesTest {

    @Before
    public void freshProcess() throws Exception {
        Ui.freshProcess();
    }

    @Test
    public void listShowsTheRulesAndEachSwitchChangesTheTags() {
        // Seeded before launch, so the list builds its rows from these four tags.
        UAirship.shared().getChannel().setTags(new HashSet<>(Arrays.asList(
                "news", "val", "strong@wellington", "mag5_depth40")));
        MainActivity activity = openRules();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container)
                instanceof NotificationListFragment);

        List<String> texts = Ui.texts(activity.findViewById(R.id.notification_rule_list));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Strong and above", "Wellington",
                "Magnitude 5 and above", "Shallower than 40 km")));
        Switch news = switchTitled(activity, R.string.news_switch_title);
        Switch volcano = switchTitled(activity, R.string.val_switch_title);
        // Both switches start on because their tags are present.
        assertTrue(news.isChecked());
        assertTrue(volcano.isChecked());

        // Each click toggles only its own tag; the two rule tags stay.
        news.performClick();
        assertEquals(new HashSet<>(Arrays.asList("val", "strong@wellington", "mag5_depth40")), tags());
        volcano.performClick();
        assertEquals(new HashSet<>(Arrays.asList("strong@wellington", "mag5_depth40")), tags());
        news.performClick();
        assertEquals(new HashSet<>(Arrays.asList("news", "strong@wellington", "mag5_depth40")), tags());

        // Rows bound again (a scroll or refresh) change no tag.
        ((RecyclerView) activity.findViewById(R.id.notification_rule_list)).getAdapter().notifyDataSetChanged();
        // Binding the rows again must not turn switch states into tag changes, which the equality
        // below checks.
        Ui.idle(100);
        assertEquals(new HashSet<>(Arrays.asList("news", "strong@wellington", "mag5_depth40")), tags());
    }

    @Test
    public void withNoRulesThePlaceholderShowsAndTheSwitchesFollowIt() {
        UAirship.shared().getChannel().setTags(new HashSet<>(Arrays.asList("val")));
        MainActivity activity = openRules();

        List<String> texts = Ui.texts(activity.findViewById(R.id.notification_rule_list));
        // Row 1 holds the placeholder when the channel has no rule tags.
        assertEquals(activity.getString(R.string.quake_notifications_empty), texts.get(1));
        Switch news = switchTitled(activity, R.string.news_switch_title);
        Switch volcano = switchTitled(activity, R.string.val_switch_title);
        // The news switch is off because the news tag is absent, and the volcano switch is on
        // because val is present.
        assertFalse(news.isChecked());
        assertTrue(volcano.isChecked());

        news.performClick();
        assertEquals(new HashSet<>(Arrays.asList("news", "val")), tags());
    }

    private static MainActivity openRules() {
        MainActivity activity = Ui.launch(null);
        Ui.idle(200);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_menu);
        Ui.idle(200);
        ListView menu = activity.findViewById(R.id.menuList);
        // Row 1 is checked to be Notifications before it is clicked, so a reordered menu fails
        // here rather than later.
        assertEquals(activity.getString(R.string.drawer_item_notifications),
                ((TextView) menu.getChildAt(1).findViewById(R.id.title_text)).getText().toString());
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        Ui.idle(300);
        return activity;
    }

    private static Switch switchTitled(MainActivity activity, int titleId) {
        RecyclerView list = activity.findViewById(R.id.notification_rule_list);
        // Looks through attached rows only, and skips any row without a title view.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.title);
            if (title != null && title.getText().toString().equals(activity.getString(titleId))) {
                return row.findViewById(R.id.new_val_rule_switch);
            }
        }
        // Fails the test, naming the wanted title, when no laid-out row has it.
        throw new AssertionError("no switch " + activity.getString(titleId));
    }

    private static HashSet<String> tags() {
        // Copies the channel tags into a set so assertions ignore their order.
        return new HashSet<>(UAirship.shared().getChannel().getTags());
    }
}
