// Stand-in for the Airship SDK (not the real library): a push as a bundle of string extras, with
// getters for the Airship keys (alert, title, notification tag and channel).
package com.urbanairship.push;

import android.os.Bundle;

import java.util.Map;

public class PushMessage {

    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
    public static final String EXTRA_TITLE = "com.urbanairship.title";
    public static final String EXTRA_NOTIFICATION_TAG = "com.urbanairship.notification_tag";
    public static final String EXTRA_NOTIFICATION_CHANNEL = "com.urbanairship.notification_channel";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = new Bundle(pushBundle);
    }

    public PushMessage(Map<String, String> data) {
        this.pushBundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            pushBundle.putString(entry.getKey(), entry.getValue());
        }
    }

    /** A copy of every extra the push carried. */
    public Bundle getPushBundle() {
        return new Bundle(pushBundle);
    }

    public String getExtra(String key) {
        return pushBundle.getString(key);
    }

    public String getAlert() {
        return pushBundle.getString(EXTRA_ALERT);
    }

    public String getTitle() {
        return pushBundle.getString(EXTRA_TITLE);
    }

    public String getNotificationTag() {
        return pushBundle.getString(EXTRA_NOTIFICATION_TAG);
    }

    public String getNotificationChannel() {
        return pushBundle.getString(EXTRA_NOTIFICATION_CHANNEL);
    }

    public String getNotificationChannel(String defaultChannel) {
        String channel = getNotificationChannel();
        return channel == null ? defaultChannel : channel;
    }

    @Override
    public String toString() {
        return pushBundle.toString();
    }
}
