package nz.org.minolin.quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;


import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.urbanairship.UAirship;
import com.urbanairship.push.NotificationInfo;
import com.urbanairship.push.PushMessage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.domain.UATag;
import nz.org.minolin.quake.fragment.HtmlFragment;
import nz.org.minolin.quake.fragment.MapFragment;
import nz.org.minolin.quake.fragment.QuakeDetailsFragment;
import nz.org.minolin.quake.fragment.QuakesListFragment;
import nz.org.minolin.quake.fragment.VolcanoesMapFragment;
import nz.org.minolin.quake.sqlite.AppDB;

/**
 * Airship takes off through the manifest's autopilot when the app starts; a push is delivered
 * the way the push service does (PushManager.deliverPush), and a tap on its notification opens
 * MainActivity on the quake, the news story or the volcanoes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewWithoutSavedState.class)
public class PushTest {


    /** Each test is a new process: the app's singletons from earlier tests are dropped. */
    @Before
    public void freshProcess() throws Exception {
        // Without this, a singleton built in an earlier test would still hold that test's context
        // and state.
        Ui.freshProcess();
    }

    @Test
    public void quakePushIsKeptAndItsNotificationOpensTheQuake() throws Exception {
        // Leaving the block closes StandIns, even when an assertion inside it fails.
        try (StandIns standIns = StandIns.start()) {
            // The app's start took off: default rules on a new install, and the three channels.
            assertEquals(new HashSet<>(Arrays.asList("moderate@all_locations", "news", "val")), UATag.getAllUATags());
            // The channel id is passed as the failure message, so a missing channel is named in
            // the report.
            for (String channel : new String[]{"minolin_quake", "minolin_news", "minolin_vab"}) {
                assertNotNull(channel, notificationManager().getNotificationChannel(channel));
            }

            // This push carries no channel extra, yet its notification must still land on
            // minolin_quake, as checked below.
            NotificationInfo info = push("publicid", "2026p912345", null);
            // The notification is looked up with a null tag under the id that deliverPush
            // returned.
            Notification notification = shadowOf(notificationManager()).getNotification(null, info.getNotificationId());
            assertEquals("Magnitude 5.4 near Wellington", notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("minolin_quake", notification.getChannelId());

            MainActivity activity = tap(info);
            assertTrue(Ui.waitFor(() -> Ui.shown(activity) instanceof QuakeDetailsFragment
                    && Ui.texts(activity.getWindow().getDecorView()).contains("10 km north-west of Wellington")));
            // Opening a notification clears it: nothing may be left in the tray after the tap.
            assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());

            // Back on the list, the pushed quake is marked as notified.
            activity.onBackPressed();
            // Wait for at least two rows, so both row 0 and row 1 exist for the checks below.
            assertTrue(Ui.waitFor(() -> Ui.shown(activity) instanceof QuakesListFragment
                    && ((ListView) activity.findViewById(R.id.listView)).getChildCount() > 1));
            ListView list = activity.findViewById(R.id.listView);
            // Row 0 is the pushed quake and the only one marked as notified; row 1 must stay
            // unmarked.
            assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.text_notified).getVisibility());
            assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.text_notified).getVisibility());
        }
    }

    @Test
    public void linkPushesOpenTheNewsStoryOrTheVolcano() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            // The link names the story by its title; the web view must load that story's page.
            NotificationInfo news = push("link", "news://Magnitude 5.4 quake near Wellington", "minolin_news");
            assertEquals("minolin_news", shadowOf(notificationManager()).getNotification(null, news.getNotificationId()).getChannelId());
            // Each notification opens its own push's screen, also when a later one is shown too.
            NotificationInfo volcano = push("link", "val://ruapehu", "minolin_vab");
            // The taps run in the order the pushes were delivered, and each one takes the next
            // activity that was started.
            MainActivity newsActivity = tap(news);
            assertTrue(Ui.waitFor(() -> Ui.shown(newsActivity) instanceof HtmlFragment));
            assertEquals("http://localhost:18080/mbl/news/wellington-quake",
                    shadowOf((WebView) newsActivity.findViewById(R.id.webView)).getLastLoadedUrl());

            MainActivity volcanoActivity = tap(volcano);
            assertTrue(Ui.waitFor(() -> Ui.shown(volcanoActivity) instanceof VolcanoesMapFragment));
            // getMapAsync hands the map to a callback later, so it is kept here where the wait
            // below can read it.
            AtomicReference<GoogleMap> map = new AtomicReference<>();
            ((SupportMapFragment) Ui.shown(volcanoActivity).getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
            // The camera moves only after the map is ready, so the latitude is polled. Both
            // coordinates are allowed an error of 1e-4 degrees.
            assertTrue(Ui.waitFor(() -> map.get() != null && Math.abs(map.get().getCameraPosition().target.latitude + 39.28) < 1e-4));
            assertEquals(175.56, map.get().getCameraPosition().target.longitude, 1e-4);

            // A volcano that is not in the list leaves the map on New Zealand.
            MainActivity unknownActivity = tap(push("link", "val://unknown", "minolin_vab"));
            // This fragment's map replaces the one held in map, since set is called again.
            assertTrue(Ui.waitFor(() -> Ui.shown(unknownActivity) instanceof VolcanoesMapFragment));
            ((SupportMapFragment) Ui.shown(unknownActivity).getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
            // map already holds a map from the volcano check, so a non-null test would pass at
            // once. Only the centre's latitude tells the two apart.
            assertTrue(Ui.waitFor(() -> Math.abs(map.get().getCameraPosition().target.latitude - MapFragment.NZ_CENTRE_COORDINATES.latitude) < 1e-4));
        }
    }

    @Test
    public void pushesThatOpenNoScreenPostNothingAndOnlyQuakeIdsAreKept() {
        // An unknown link scheme, or a push with neither link nor publicid, posts nothing, and
        // deliverPush returns null.
        assertNull(push("link", "shop://sale", null));
        assertNull(push("other", "value", null));
        push("link", "news://Story", "minolin_news");
        // Only the news push is posted.
        assertEquals(1, shadowOf(notificationManager()).getAllNotifications().size());
        // No push here had a publicid, so no quake id is stored.
        assertTrue(AppDB.getSingleton().listQuakesPublicIds().isEmpty());
    }

    @Test
    public void defaultRulesComeOnlyWithANewInstall() {
        // The user turns every rule off; the next start of the app keeps it that way.
        UATag.updateUATags(new HashSet<String>());
        // With every rule saved as off, landing Airship must not bring the default rules back.
        UAirship.land();
        assertTrue(UATag.getAllUATags().isEmpty());
    }

    /** The push service's part: a push with the alert and one extra. */
    private static NotificationInfo push(String key, String value, String channel) {
        // The alert text is the same for every push; the quake test checks it in the notification.
        Bundle extras = new Bundle();
        extras.putString(PushMessage.EXTRA_ALERT, "Magnitude 5.4 near Wellington");
        extras.putString(key, value);
        // With no channel given, no channel extra is sent, so the app picks the channel itself.
        if (channel != null) {
            extras.putString(PushMessage.EXTRA_NOTIFICATION_CHANNEL, channel);
        }
        return UAirship.shared().getPushManager().deliverPush(new PushMessage(extras));
    }

    /** The user taps the notification; Android starts the activity its intent names. */
    private static MainActivity tap(NotificationInfo info) {
        // Airship starts the activity named by the notification's intent. Robolectric only records
        // that start, so the intent is taken back and the activity is built here.
        UAirship.shared().getPushManager().deliverNotificationOpened(info);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs the activity through to resume, as a real launch would.
        return Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

}
