// Stand-in for the Airship SDK (not the real library): collects tag additions and removals and
// hands them over together on apply().
package com.urbanairship.channel;

import java.util.HashSet;
import java.util.Set;

public abstract class TagEditor {

    private boolean clear;
    private final Set<String> tagsToAdd = new HashSet<>();
    private final Set<String> tagsToRemove = new HashSet<>();

    public TagEditor addTag(String tag) {
        tagsToRemove.remove(tag);
        tagsToAdd.add(tag);
        return this;
    }

    public TagEditor addTags(Set<String> tags) {
        tagsToRemove.removeAll(tags);
        tagsToAdd.addAll(tags);
        return this;
    }

    public TagEditor removeTag(String tag) {
        tagsToAdd.remove(tag);
        tagsToRemove.add(tag);
        return this;
    }

    public TagEditor removeTags(Set<String> tags) {
        tagsToAdd.removeAll(tags);
        tagsToRemove.addAll(tags);
        return this;
    }

    /** Drops every stored tag before the additions are applied. */
    public TagEditor clear() {
        clear = true;
        return this;
    }

    public void apply() {
        onApply(clear, new HashSet<>(tagsToAdd), new HashSet<>(tagsToRemove));
    }

    protected abstract void onApply(boolean clear, Set<String> tagsToAdd, Set<String> tagsToRemove);
}
