/*
 * Walks from the menu into Settings as a user would. It then checks the intent the notification
 * row starts, that only the fifth tap on the version row adds the APID row, and that tapping that
 * row copies the Airship channel id and shows a toast. Rows are found by their text, with the list
 * scrolled to each position in turn.
 */
package nz.org.minolin.quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.urbanairship.UAirship;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.fragment.SettingsFragment;
import nz.org.minolin.quake.util.NavigationUtil;

/** Menu > Settings: notification settings link, five taps on the version reveal the APID, a tap copies it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** NavigationUtil is one per process: it outlives each test's activity, so it starts and ends empty. */
    @Before
    @After
    public void clearNavigationHistory() {
        NavigationUtil.getInstance().resetNavHistory();
    }

    @Test
    public void notificationLinkVersionTapsRevealAndCopyTheApid() {
        MainActivity activity = Ui.launch(null);
        Ui.idle(300);
        activity.findViewById(R.id.nav_menu).performClick();
        Ui.idle(300);
        ListView menu = activity.findViewById(R.id.menuList);
        // Row 3 of the menu is Settings; the cast below fails if another page opens.
        menu.performItemClick(menu.getChildAt(3), 3, menu.getItemIdAtPosition(3));
        Ui.idle(300);
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        RecyclerView list = settings.getListView();

        row(list, "Notification settings").performClick();
        // Under Robolectric the click opens nothing; the started intent is only recorded, and it
        // is read back here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(activity.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        String apidTitle = activity.getString(R.string.preferences_apid);
        // Four taps must not be enough, and the APID row is still absent after them.
        for (int tap = 1; tap <= 4; tap++) {
            row(list, "Release build").performClick();
            Ui.idle(100);
        }
        assertNull(row(list, apidTitle));
        row(list, "Release build").performClick();
        Ui.idle(300);
        View apid = row(list, apidTitle);
        String channelId = UAirship.shared().getChannel().getId();
        // The revealed row shows its title and the channel id, and nothing else.
        assertEquals(Arrays.asList(apidTitle, channelId), Ui.texts(apid));

        apid.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(channelId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The toast text is the row title followed by a fixed suffix.
        assertEquals(apidTitle + " copied to clipboard.", ShadowToast.getTextOfLatestToast());
    }

    /** The row of the settings list showing this text, scrolled into view, or null. */
    private static View row(RecyclerView list, String text) {
        // Positions are tried in order, so the first row holding the text is the one returned.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A position off screen has no view holder, and findViewHolderForAdapterPosition gives
            // null for it. The list is therefore scrolled and idled before each lookup.
            list.scrollToPosition(i);
            Ui.idle(50);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (Ui.texts(row).contains(text)) {
                return row;
            }
        }
        return null;
    }
}
