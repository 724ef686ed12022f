// Stand-in for the Airship SDK (not the real library): keeps the notification provider, the
// channel registry and the listeners. There is no push service here: deliverPush() is the push
// service's part (runs and tests call it with a PushMessage), and deliverNotificationOpened() is
// the user's tap on a posted notification.
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.push.notifications.AirshipNotificationProvider;
import com.urbanairship.push.notifications.NotificationArguments;
import com.urbanairship.push.notifications.NotificationChannelRegistry;
import com.urbanairship.push.notifications.NotificationProvider;
import com.urbanairship.push.notifications.NotificationResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushManager {

    private static final String TAG = "UALib";
    private static final String PREFERENCES_NAME = "com.urbanairship.push";
    private static final String KEY_USER_NOTIFICATIONS_ENABLED = "user_notifications_enabled";
    private static final String KEY_PUSH_TOKEN = "push_token";

    private final Context context;
    private final SharedPreferences preferences;
    private final NotificationChannelRegistry notificationChannelRegistry;
    private final List<PushListener> pushListeners = new CopyOnWriteArrayList<>();
    private final List<PushTokenListener> pushTokenListeners = new CopyOnWriteArrayList<>();
    // Posted notifications by tag and id, so an open can send the notification's content intent.
    private final Map<String, Notification> postedNotifications = new HashMap<>();
    private NotificationProvider notificationProvider;
    private NotificationListener notificationListener;

    public PushManager(Context context, AirshipConfigOptions configOptions) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.notificationChannelRegistry = new NotificationChannelRegistry(this.context);
        this.notificationProvider = new AirshipNotificationProvider(this.context, configOptions);
    }

    public void setNotificationProvider(NotificationProvider notificationProvider) {
        this.notificationProvider = notificationProvider;
    }

    public NotificationProvider getNotificationProvider() {
        return notificationProvider;
    }

    public NotificationChannelRegistry getNotificationChannelRegistry() {
        return notificationChannelRegistry;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_USER_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    public boolean getUserNotificationsEnabled() {
        return preferences.getBoolean(KEY_USER_NOTIFICATIONS_ENABLED, false);
    }

    public String getPushToken() {
        return preferences.getString(KEY_PUSH_TOKEN, null);
    }

    public void addPushListener(PushListener listener) {
        pushListeners.add(listener);
    }

    public void removePushListener(PushListener listener) {
        pushListeners.remove(listener);
    }

    public void addPushTokenListener(PushTokenListener listener) {
        pushTokenListeners.add(listener);
    }

    public void removePushTokenListener(PushTokenListener listener) {
        pushTokenListeners.remove(listener);
    }

    public void setNotificationListener(NotificationListener listener) {
        this.notificationListener = listener;
    }

    public NotificationListener getNotificationListener() {
        return notificationListener;
    }

    /**
     * The push service's part: a push arrives. When user notifications are enabled the provider
     * gives the arguments and the notification, which is posted through NotificationManager; then
     * every PushListener hears of the push and the NotificationListener of the posted notification.
     *
     * @return the posted notification, or null when none was posted
     */
    public NotificationInfo deliverPush(PushMessage message) {
        NotificationInfo info = null;
        NotificationProvider provider = notificationProvider;
        if (getUserNotificationsEnabled() && provider != null) {
            NotificationArguments arguments = provider.onCreateNotificationArguments(context, message);
            NotificationResult result = provider.onCreateNotification(context, arguments);
            Notification notification = result.getNotification();
            if (result.getStatus() == NotificationResult.OK && notification != null) {
                provider.onUpdateNotification(context, notification, arguments);
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(arguments.getNotificationTag(), arguments.getNotificationId(), notification);
                info = new NotificationInfo(message, arguments.getNotificationId(), arguments.getNotificationTag());
                synchronized (postedNotifications) {
                    postedNotifications.put(key(info), notification);
                }
            } else {
                Log.d(TAG, "No notification posted for push " + message);
            }
        }
        for (PushListener listener : pushListeners) {
            listener.onPushReceived(message, info != null);
        }
        if (info != null && notificationListener != null) {
            notificationListener.onNotificationPosted(info);
        }
        return info;
    }

    /**
     * The user's tap on a posted notification. The NotificationListener hears of it first; when it
     * returns false the notification's content intent is sent, or the app's launch activity is
     * started when there is none. An auto-cancel notification is removed.
     */
    public void deliverNotificationOpened(NotificationInfo info) {
        Notification notification;
        synchronized (postedNotifications) {
            notification = postedNotifications.get(key(info));
        }
        boolean handled = notificationListener != null && notificationListener.onNotificationOpened(info);
        if (!handled) {
            PendingIntent contentIntent = notification != null ? notification.contentIntent : null;
            if (contentIntent != null) {
                try {
                    contentIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.e(TAG, "Notification content intent cancelled: " + e);
                }
            } else {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                }
            }
        }
        if (notification != null && (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(info.getNotificationTag(), info.getNotificationId());
            synchronized (postedNotifications) {
                postedNotifications.remove(key(info));
            }
        }
    }

    /** The push service's part: a new push token; every PushTokenListener hears of it. */
    public void deliverPushToken(String token) {
        preferences.edit().putString(KEY_PUSH_TOKEN, token).apply();
        for (PushTokenListener listener : pushTokenListeners) {
            listener.onPushTokenUpdated(token);
        }
    }

    private static String key(NotificationInfo info) {
        return info.getNotificationTag() + ":" + info.getNotificationId();
    }
}
