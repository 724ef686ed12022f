/*
 * Holds the bundle keys, link prefixes and channel ids and names shared by the push code, and acts
 * as the Airship push, notification, token and channel listener. Only onPushReceived does any
 * work: it forwards every received push to pushMessageReceived, which stores an earthquake public
 * id from the bundle in the app database. The other callbacks are empty, and the two that return a
 * value return false.
 */
package nz.org.minolin.quake.airship;

import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.urbanairship.push.NotificationActionButtonInfo;
import com.urbanairship.push.NotificationInfo;
import com.urbanairship.push.NotificationListener;
import com.urbanairship.push.PushListener;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.PushTokenListener;

import nz.org.minolin.quake.sqlite.AppDB;

import com.urbanairship.channel.AirshipChannelListener;

public class UAReceiver implements PushListener, NotificationListener, PushTokenListener, AirshipChannelListener {
    /**
     * Bundle key for a quake's public id; it is read by both this class and UANotificationBuilder.
     */
    static public final String EXTRA_EARTHQUAKE_PUBLIC_ID = "publicid";
    static public final String EXTRA_LINK = "link";
    public static final String EXTRA_LINK_SEPARATOR = "://";
    public static final String EXTRA_LINK_NEWS = "news";
    public static final String EXTRA_LINK_VOLCANO = "val";

    private static final String TAG = "UAReceiver";

    /**
     * These ids are used both to create the channels and to choose one for each notification, so
     * changing one affects both places.
     */
    static public final String PUSH_CHANNEL_ID_QUAKE  = "minolin_quake";
    static public final String PUSH_CHANNEL_NAME_QUAKE  = "MinoLin Quake";
    static public final String PUSH_CHANNEL_ID_NEWS = "minolin_news";
    static public final String PUSH_CHANNEL_NAME_NEWS = "MinoLin News Stories";
    static public final String PUSH_CHANNEL_ID_VAB = "minolin_vab";
    static public final String PUSH_CHANNEL_NAME_VAB = "MinoLin Volcano Bulletins";

    @Override
    public void onChannelCreated(String channelId) {
    }

    @Override
    public void onChannelUpdated(String channelId) {
    }

    @Override
    public void onPushReceived(PushMessage message, boolean notificationPosted) {
        pushMessageReceived(message);
    }

    @Override
    public void onNotificationPosted(NotificationInfo notificationInfo) {

    }

    @Override
    public boolean onNotificationOpened(NotificationInfo notificationInfo) {

        return false;
    }

    @Override
    public boolean onNotificationForegroundAction(NotificationInfo notificationInfo, NotificationActionButtonInfo notificationActionButtonInfo) {

        return false;
    }

    @Override
    public void onNotificationBackgroundAction(NotificationInfo notificationInfo, NotificationActionButtonInfo notificationActionButtonInfo) {

    }

    @Override
    public void onNotificationDismissed(NotificationInfo notificationInfo) {

    }

    @Override
    public void onPushTokenUpdated(String token) {

    }

    /**
     * Bundles without publicid are ignored. Only android.database.SQLException, a runtime
     * exception, is caught; it is logged and sent to Crashlytics instead of escaping into the
     * Airship callback.
     */
    private void pushMessageReceived(PushMessage pushMessage){
        Bundle extra = pushMessage.getPushBundle();
        if(extra != null) {
            if(extra.get(EXTRA_EARTHQUAKE_PUBLIC_ID) != null) {
                String publicID= extra.get(EXTRA_EARTHQUAKE_PUBLIC_ID).toString();
                try {
                    AppDB.getSingleton().saveQuakePublicId(publicID);
                } catch (SQLException e) {
                    Log.e(TAG , "error " + e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
        }
    }
}
