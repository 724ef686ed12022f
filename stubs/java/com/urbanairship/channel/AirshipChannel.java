// Stand-in for the Airship SDK (not the real library): the device's channel. Its id is generated
// once and its tags are kept in SharedPreferences, so both survive restarts; no server is called,
// a registration update only tells the channel listeners.
package com.urbanairship.channel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AirshipChannel {

    private static final String TAG = "UALib";
    private static final String PREFERENCES_NAME = "com.urbanairship.channel";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_TAG_REGISTRATION_ENABLED = "tag_registration_enabled";

    private final SharedPreferences preferences;
    private final List<AirshipChannelListener> channelListeners = new CopyOnWriteArrayList<>();
    private final String channelId;
    // A newly generated id is reported as created on the first registration update.
    private boolean channelCreatedPending;

    public AirshipChannel(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_CHANNEL_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_CHANNEL_ID, id).apply();
            channelCreatedPending = true;
        }
        channelId = id;
    }

    /** The channel id (the APID), stable across restarts. */
    public String getId() {
        // Never null here; the SDK returns null until the channel has been created.
        return channelId;
    }

    /** A copy of the stored tags; changing it changes nothing until setTags or an editor applies. */
    public Set<String> getTags() {
        return new HashSet<>(preferences.getStringSet(KEY_TAGS, new HashSet<String>()));
    }

    /** Replaces every stored tag with the given set. */
    public void setTags(Set<String> tags) {
        storeTags(normalize(tags));
        updateRegistration();
    }

    public TagEditor editTags() {
        return new TagEditor() {
            @Override
            protected void onApply(boolean clear, Set<String> tagsToAdd, Set<String> tagsToRemove) {
                Set<String> tags = clear ? new HashSet<String>() : getTags();
                tags.addAll(normalize(tagsToAdd));
                tags.removeAll(normalize(tagsToRemove));
                storeTags(tags);
                updateRegistration();
            }
        };
    }

    public void setChannelTagRegistrationEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_TAG_REGISTRATION_ENABLED, enabled).apply();
    }

    public boolean getChannelTagRegistrationEnabled() {
        return preferences.getBoolean(KEY_TAG_REGISTRATION_ENABLED, true);
    }

    public void addChannelListener(AirshipChannelListener listener) {
        channelListeners.add(listener);
    }

    public void removeChannelListener(AirshipChannelListener listener) {
        channelListeners.remove(listener);
    }

    /** Stands for the registration call: listeners hear of the created or updated channel. */
    public void updateRegistration() {
        Log.d(TAG, "Channel " + channelId + " registration, tags " + getTags());
        if (channelListeners.isEmpty()) {
            // A pending creation stays pending until a listener can hear of it.
            return;
        }
        boolean created = channelCreatedPending;
        channelCreatedPending = false;
        for (AirshipChannelListener listener : channelListeners) {
            if (created) {
                listener.onChannelCreated(channelId);
            } else {
                listener.onChannelUpdated(channelId);
            }
        }
    }

    private void storeTags(Set<String> tags) {
        preferences.edit().putStringSet(KEY_TAGS, new HashSet<>(tags)).apply();
    }

    /** Tags are trimmed; empty ones are dropped. */
    private static Set<String> normalize(Set<String> tags) {
        Set<String> result = new HashSet<>();
        for (String tag : tags) {
            if (tag == null) {
                continue;
            }
            String trimmed = tag.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }
}
