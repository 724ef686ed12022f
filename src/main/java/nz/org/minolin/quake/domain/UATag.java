/*
 * Wraps push-notification tags held on the shared UrbanAirship channel. Each subclass turns itself
 * into a single tag string through encode(). save adds that tag and delete removes it. Both read
 * the channel's current tag set, change it, then write the whole set back with setTags. Static
 * helpers check for and toggle the volcano alert and news tags in the same read-change-write way.
 */
package nz.org.minolin.quake.domain;

import android.util.Log;

import com.urbanairship.UAirship;

import java.io.Serializable;
import java.util.Set;

/** a wrapper for UrbanAirship tags */
public abstract class UATag<T> implements Serializable {
    private static final String TAG = "UATag";

    public static final String UA_TAG_VAB = "val"; // UA Tag for Volcano Alert Notifications
    public static final String UA_TAG_NEWS = "news";
    public static final Rule UA_RULE_VAB = new Rule(Rule.RULE_TYPE_VAB); // UA Rule for Volcano Alert Notifications
    public static final Rule UA_RULE_NEWS = new Rule(Rule.RULE_TYPE_NEWS);


    public static Set<String> getAllUATags() {
        return UAirship.shared().getChannel().getTags();
    }

    public static boolean isVabNotificationEnabled() {
        return getAllUATags().contains(UA_TAG_VAB);
    }

    public static boolean isNewsNotificationEnabled() {
        return getAllUATags().contains(UA_TAG_NEWS);
    }

    /**
     * Replaces the channel's whole tag set with the one given, so callers must pass the full set
     * and not only the tags that changed.
     */
    public static void updateUATags(Set<String> tags) {
        UAirship.shared().getChannel().setTags(tags);
    }

    public void save() {
        final String tag = encode();
        // A null encoding means there is no tag to store, so save leaves the channel's tags as
        // they are.
        if (tag != null) {
            final Set<String> tagSet = getAllUATags();
            if (!tagSet.contains(tag)) {
                tagSet.add(tag);
            }
            updateUATags(tagSet);
        }
    }

    /**
     * Unlike save, delete does no null check, and it always writes the set back even if the tag
     * was absent.
     */
    public void delete() {
        final String tag = encode();
        final Set<String> tagSet = getAllUATags();
        tagSet.remove(tag);
        updateUATags(tagSet);
    }

    public abstract String encode();


    // --- static methods for handling Vab and news notifications ------------------------------------


    protected static Set<String> checkVabNewsTag(final String vabNewsTag, Set<String> tags, boolean addTag) {
        Log.i(TAG, "#1a checkVabNewsTag " + addTag);
        // When addTag is true the tag is added, otherwise it is removed; the set passed in is
        // changed in place and that same instance is returned.
        if (addTag) {
            if (!tags.contains(vabNewsTag)) {
                tags.add(vabNewsTag);
            }
        } else {
            if (tags.contains(vabNewsTag)) {
                tags.remove(vabNewsTag);
            }
        }
        Log.i(TAG, "#1b updateVabNewsTag " + tags.size());
        return tags;
    }


    public static void updateVabNewsTag(final String vabNewsTag, boolean addTag) {
        final Set<String> currentTags = getAllUATags();
        Log.i(TAG, "#1 updateVabTag " + currentTags.size());
        final Set<String> sendTags = checkVabNewsTag(vabNewsTag, currentTags, addTag);
        Log.i(TAG, "#2 updateVabTag " + sendTags.size());

        // Sends the full changed set, so every other tag on the channel is kept.
        updateUATags(sendTags);
    }




}
