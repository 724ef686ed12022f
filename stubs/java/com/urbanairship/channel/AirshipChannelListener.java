// Stand-in for the Airship SDK (not the real library): told when the channel is created or updated.
package com.urbanairship.channel;

public interface AirshipChannelListener {

    void onChannelCreated(String channelId);

    void onChannelUpdated(String channelId);
}
