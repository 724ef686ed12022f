// Stand-in for the Airship SDK (not the real library): registers notification channels with
// Android's NotificationManager (API 26 and later) and remembers them.
package com.urbanairship.push.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationChannelRegistry {

    private final Context context;
    /**
     * This stub keeps channels only in this in-memory map, so they are gone once the registry is
     * discarded, unlike the Airship SDK, which also stores registered channels in its own
     * database.
     */
    private final Map<String, NotificationChannelCompat> channels = new ConcurrentHashMap<>();

    public NotificationChannelRegistry(Context context) {
        this.context = context.getApplicationContext();
    }

    public void createNotificationChannel(NotificationChannelCompat channelCompat) {
        channels.put(channelCompat.getId(), channelCompat);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channelCompat.toNotificationChannel());
        }
    }

    /** The channel registered under the id, or null. */
    public NotificationChannelCompat getNotificationChannelSync(String id) {
        return channels.get(id);
    }

    public void deleteNotificationChannel(String id) {
        channels.remove(id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.deleteNotificationChannel(id);
        }
    }
}
