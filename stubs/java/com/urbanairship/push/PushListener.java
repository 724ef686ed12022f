// Stand-in for the Airship SDK (not the real library): told of every push delivered to the PushManager.
package com.urbanairship.push;

public interface PushListener {

    void onPushReceived(PushMessage message, boolean notificationPosted);
}
