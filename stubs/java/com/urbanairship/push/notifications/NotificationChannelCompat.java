// Stand-in for the Airship SDK (not the real library): a notification channel's id, name and
// importance, turned into Android's NotificationChannel on API 26 and later.
package com.urbanairship.push.notifications;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class NotificationChannelCompat {

    private final String id;
    private final CharSequence name;
    private final int importance;
    private String description;

    public NotificationChannelCompat(String id, CharSequence name, int importance) {
        this.id = id;
        this.name = name;
        this.importance = importance;
    }

    public String getId() {
        return id;
    }

    public CharSequence getName() {
        return name;
    }

    public int getImportance() {
        return importance;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public NotificationChannel toNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        return channel;
    }
}
