// Stand-in for the Airship SDK (not the real library): the default notification provider. It
// builds a plain notification with the push's title and alert, the configured icon, accent colour
// and channel; subclasses extend the builder or replace the whole step.
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.push.PushMessage;

public class AirshipNotificationProvider implements NotificationProvider {

    public static final String DEFAULT_NOTIFICATION_CHANNEL = "com.urbanairship.default";
    /** The id of every notification that carries a tag, so a tagged push replaces the last one. */
    public static final int TAG_NOTIFICATION_ID = 100;

    private static final String PREFERENCES_NAME = "com.urbanairship.push.notifications";
    private static final String KEY_NEXT_ID = "next_notification_id";
    private static final int FIRST_ID = 1000;

    private final int smallIconId;
    private final int defaultAccentColor;
    private final String defaultNotificationChannelId;

    public AirshipNotificationProvider(Context context, AirshipConfigOptions configOptions) {
        int icon = configOptions != null ? configOptions.notificationIcon : 0;
        this.smallIconId = icon != 0 ? icon : context.getApplicationInfo().icon;
        this.defaultAccentColor = configOptions != null ? configOptions.notificationAccentColor : 0;
        String channel = configOptions != null ? configOptions.notificationChannel : null;
        this.defaultNotificationChannelId = channel != null ? channel : DEFAULT_NOTIFICATION_CHANNEL;
    }

    public String getDefaultNotificationChannelId() {
        return defaultNotificationChannelId;
    }

    @Override
    public NotificationArguments onCreateNotificationArguments(Context context, PushMessage message) {
        return NotificationArguments.newBuilder(message)
                .setNotificationChannelId(message.getNotificationChannel(defaultNotificationChannelId))
                .setNotificationId(message.getNotificationTag(), getNextId(context, message))
                .build();
    }

    @Override
    public NotificationResult onCreateNotification(Context context, NotificationArguments arguments) {
        PushMessage message = arguments.getMessage();
        String alert = message.getAlert();
        if (alert == null || alert.isEmpty()) {
            return NotificationResult.cancel();
        }
        String title = message.getTitle();
        if (title == null) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, arguments.getNotificationChannelId())
                .setContentTitle(title)
                .setContentText(alert)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
                .setSmallIcon(smallIconId)
                .setColor(defaultAccentColor)
                .setAutoCancel(true);
        builder = onExtendBuilder(context, builder, arguments);
        return NotificationResult.notification(builder.build());
    }

    @Override
    public void onUpdateNotification(Context context, Notification notification, NotificationArguments arguments) {
    }

    /** Hook for subclasses; the default returns the builder unchanged. */
    protected NotificationCompat.Builder onExtendBuilder(Context context, NotificationCompat.Builder builder, NotificationArguments arguments) {
        return builder;
    }

    /** TAG_NOTIFICATION_ID for a tagged push, otherwise the next id of a counter kept on the device. */
    protected int getNextId(Context context, PushMessage message) {
        if (message.getNotificationTag() != null) {
            return TAG_NOTIFICATION_ID;
        }
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        synchronized (AirshipNotificationProvider.class) {
            int id = preferences.getInt(KEY_NEXT_ID, FIRST_ID);
            preferences.edit().putInt(KEY_NEXT_ID, id + 1).apply();
            return id;
        }
    }
}
