// Stand-in for the Airship SDK (not the real library): a provider's answer: a notification to
// post, or cancel / retry.
package com.urbanairship.push.notifications;

import android.app.Notification;

public class NotificationResult {

    public static final int OK = 0;
    public static final int RETRY = 1;
    public static final int CANCEL = 2;

    private final Notification notification;
    private final int status;

    private NotificationResult(Notification notification, int status) {
        this.notification = notification;
        this.status = status;
    }

    /** A notification to post; a null one posts nothing. */
    public static NotificationResult notification(Notification notification) {
        return new NotificationResult(notification, OK);
    }

    public static NotificationResult cancel() {
        return new NotificationResult(null, CANCEL);
    }

    public static NotificationResult retry() {
        return new NotificationResult(null, RETRY);
    }

    public Notification getNotification() {
        return notification;
    }

    public int getStatus() {
        return status;
    }
}
