/*
 * Entry-set view over a CompactHashStore that passes clear, iteration and size straight to the
 * store. contains and remove first defer to the store's delegate map when delegateOrNull returns
 * one. Otherwise they work on the store's own arrays and match an entry only when its key is found
 * and its value is equal.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

import com.google.common.base.Objects;

final class MapEntrySetView extends AbstractSet<Entry<Object, Object>> {

    private final CompactHashStore backingMap;

    MapEntrySetView(CompactHashStore backingMap) {
        this.backingMap = backingMap;
    }

    @Override
    public final void clear() {
        backingMap.clear();
    }

    @Override
    public final boolean contains(@NullableDecl Object entry) {
        Map<Object, Object> delegate = backingMap.delegateOrNull();
        if (delegate != null) {
            return delegate.entrySet().contains(entry);
        } else if (entry instanceof Entry) {
            Entry<?, ?> e = (Entry<?, ?>)entry;
            int index = backingMap.indexOf(e.getKey());
            // indexOf gives -1 for a missing key, and Objects.equal lets two null values match.
            return (index != -1 && Objects.equal(backingMap.values[index], e.getValue()));
        } else {
            return false;
        }
    }

    @Override
    public final Iterator<Entry<Object, Object>> iterator() {
        return backingMap.entrySetIterator();
    }

    @Override
    public final boolean remove(@NullableDecl Object entry) {
        Map<Object, Object> delegate = backingMap.delegateOrNull();

        if (delegate != null) {
            return delegate.entrySet().remove(entry);
        }

        if (entry instanceof Entry) {
            Entry<?, ?> e = (Entry<?, ?>)entry;
            if (backingMap.needsAllocArrays()) {
                return false;
            }
            int mask = backingMap.hashTableMask();
            // EntryRemover gets the key, the value and the table mask, and returns -1 when no
            // entry matches both.
            final int index = EntryRemover.remove(e.getKey(), e.getValue(), mask, backingMap.table, backingMap.entries, backingMap.keys, backingMap.values);
            if (index == -1) {
                return false;
            }
            // The same mask goes to moveLastEntry before size drops by one and the modification
            // count advances.
            backingMap.moveLastEntry(index, mask);
            --backingMap.size;
            backingMap.incrementModCount();
            return true;
        }
        return false;
    }

    @Override
    public final int size() {
        return backingMap.size();
    }
}
