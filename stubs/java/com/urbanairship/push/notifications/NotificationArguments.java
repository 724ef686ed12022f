// Stand-in for the Airship SDK (not the real library): the push message with the channel, id and
// tag its notification is posted under.
package com.urbanairship.push.notifications;

import com.urbanairship.push.PushMessage;

public class NotificationArguments {

    private final PushMessage message;
    private final String notificationChannelId;
    private final int notificationId;
    private final String notificationTag;

    private NotificationArguments(Builder builder) {
        this.message = builder.message;
        this.notificationChannelId = builder.notificationChannelId;
        this.notificationId = builder.notificationId;
        this.notificationTag = builder.notificationTag;
    }

    public static Builder newBuilder(PushMessage message) {
        return new Builder(message);
    }

    public PushMessage getMessage() {
        return message;
    }

    public String getNotificationChannelId() {
        return notificationChannelId;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getNotificationTag() {
        return notificationTag;
    }

    public static class Builder {
        private final PushMessage message;
        private String notificationChannelId = AirshipNotificationProvider.DEFAULT_NOTIFICATION_CHANNEL;
        private int notificationId;
        private String notificationTag;

        private Builder(PushMessage message) {
            this.message = message;
        }

        public Builder setNotificationChannelId(String channelId) {
            this.notificationChannelId = channelId;
            return this;
        }

        public Builder setNotificationId(String notificationTag, int notificationId) {
            this.notificationTag = notificationTag;
            this.notificationId = notificationId;
            return this;
        }

        public NotificationArguments build() {
            return new NotificationArguments(this);
        }
    }
}
