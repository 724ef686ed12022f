// Stand-in for the Airship SDK (not the real library): told when the push token changes.
package com.urbanairship.push;

public interface PushTokenListener {

    void onPushTokenUpdated(String token);
}
