/*
 * Maps keys, null included, to values; a lookup hashes the key to a bucket and walks that bucket's
 * chain of index links. put allocates the arrays lazily at four slots and doubles them when they
 * are full, rebuilding every chain. remove unlinks the entry through EntryRemover and then fills
 * its slot with the last entry, so entry indexes are not stable across removals. Structural
 * changes bump modCount, which the entry iterator checks. entrySet returns a MapEntrySetView over
 * this store, and a StoreEntry finds its entry again by key when the entry has moved.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * Small open-hashing map that keeps its entries packed in parallel arrays: keys[i] and values[i]
 * hold entry i (0 <= i < size), table[bucket] holds the first entry index + 1 of that bucket's
 * chain (0 when empty) and entries[i] the next entry index + 1 in the same chain (0 at the end).
 * Removing an entry moves the last entry into its slot, so the arrays stay packed.
 */
public class CompactHashStore extends AbstractMap<Object, Object> {

    /**
     * Capacities start here and only double, so they stay powers of two and hashTableMask can
     * stand in for a modulo.
     */
    private static final int MIN_CAPACITY = 4;

    int[] table;
    int[] entries;
    Object[] keys;
    Object[] values;
    int size;
    private int modCount;

    public CompactHashStore() {
    }

    /**
     * Folds the high 16 bits into the low ones because the mask keeps only the low bits; a null
     * key hashes to 0.
     */
    static int hash(Object key) {
        int h = key == null ? 0 : key.hashCode();
        return h ^ (h >>> 16);
    }

    /**
     * This store never hands its entries to another map, so there is no delegate.
     */
    Map<Object, Object> delegateOrNull() {
        return null;
    }

    /** True until the first entry is put, and again after clear(). */
    boolean needsAllocArrays() {
        return table == null;
    }

    int hashTableMask() {
        return table.length - 1;
    }

    void incrementModCount() {
        modCount++;
    }

    int indexOf(Object key) {
        if (needsAllocArrays()) {
            return -1;
        }
        // Links are stored as index + 1, so 0 ends a chain.
        int next = table[hash(key) & hashTableMask()];
        while (next != 0) {
            int i = next - 1;
            if (Objects.equals(keys[i], key)) {
                return i;
            }
            next = entries[i];
        }
        return -1;
    }

    /**
     * Fills slot dst, already unlinked from its chain, with the last entry (index size - 1) and
     * clears the last slot. The caller decrements size afterwards.
     */
    void moveLastEntry(int dst, int mask) {
        // Redirects whichever link points at the last entry, either the bucket head or a chain
        // predecessor, to dst. For example, removing index 0 with size 3 turns a head of 3 into 1.
        // The caller unlinks dst first; otherwise a stale link to dst would lead to the moved
        // entry.
        int last = size - 1;
        // When dst is the last slot nothing moves, and the slot is only cleared.
        if (dst < last) {
            int bucket = hash(keys[last]) & mask;
            if (table[bucket] == last + 1) {
                table[bucket] = dst + 1;
            } else {
                int i = table[bucket] - 1;
                while (entries[i] != last + 1) {
                    i = entries[i] - 1;
                }
                entries[i] = dst + 1;
            }
            keys[dst] = keys[last];
            values[dst] = values[last];
            entries[dst] = entries[last];
        }
        // Clearing drops the store's references to the moved key and value.
        keys[last] = null;
        values[last] = null;
        entries[last] = 0;
    }

    private void resize(int capacity) {
        table = new int[capacity];
        entries = entries == null ? new int[capacity] : Arrays.copyOf(entries, capacity);
        keys = keys == null ? new Object[capacity] : Arrays.copyOf(keys, capacity);
        values = values == null ? new Object[capacity] : Arrays.copyOf(values, capacity);
        int mask = capacity - 1;
        // Each entry is pushed onto the head of its new bucket, so within a chain higher indexes
        // come first.
        for (int i = 0; i < size; i++) {
            int bucket = hash(keys[i]) & mask;
            entries[i] = table[bucket];
            table[bucket] = i + 1;
        }
    }

    @Override
    public Object put(Object key, Object value) {
        if (needsAllocArrays()) {
            resize(MIN_CAPACITY);
        }
        // Replacing a value leaves size and modCount alone, so a running iterator stays valid.
        int i = indexOf(key);
        if (i != -1) {
            Object old = values[i];
            values[i] = value;
            return old;
        }
        // For example, a fifth put into capacity 4 grows the arrays to 8 and rehashes them.
        if (size == keys.length) {
            resize(keys.length * 2);
        }
        int bucket = hash(key) & hashTableMask();
        keys[size] = key;
        values[size] = value;
        entries[size] = table[bucket];
        table[bucket] = size + 1;
        size++;
        incrementModCount();
        return null;
    }

    @Override
    public Object get(Object key) {
        int i = indexOf(key);
        return i == -1 ? null : values[i];
    }

    @Override
    public boolean containsKey(Object key) {
        return indexOf(key) != -1;
    }

    @Override
    public Object remove(Object key) {
        int i = indexOf(key);
        if (i == -1) {
            return null;
        }
        Object old = values[i];
        int mask = hashTableMask();
        // Keys are unique, so the key-and-value match unlinks entry i itself.
        EntryRemover.remove(key, old, mask, table, entries, keys, values);
        // This must run before size is decremented, since it takes size - 1 as the last entry.
        moveLastEntry(i, mask);
        size--;
        incrementModCount();
        return old;
    }

    @Override
    public void clear() {
        // Dropping the arrays makes the next put allocate afresh at MIN_CAPACITY.
        table = null;
        entries = null;
        keys = null;
        values = null;
        size = 0;
        incrementModCount();
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public Set<Entry<Object, Object>> entrySet() {
        return new MapEntrySetView(this);
    }

    Iterator<Entry<Object, Object>> entrySetIterator() {
        return new Iterator<Entry<Object, Object>>() {
            private int next;
            private int last = -1;
            // Only structural changes move modCount. hasNext does not check it, but next and
            // remove do.
            private int expectedModCount = modCount;

            @Override
            public boolean hasNext() {
                return next < size;
            }

            @Override
            public Entry<Object, Object> next() {
                if (modCount != expectedModCount) {
                    throw new ConcurrentModificationException();
                }
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                last = next++;
                return new StoreEntry(last);
            }

            @Override
            public void remove() {
                if (modCount != expectedModCount) {
                    throw new ConcurrentModificationException();
                }
                if (last < 0) {
                    throw new IllegalStateException();
                }
                CompactHashStore.this.remove(keys[last]);
                // The last entry moved into the removed slot, so visit that slot again.
                next = last;
                last = -1;
                expectedModCount = modCount;
            }
        };
    }

    /** An entry that reads and writes through to the store by its key. */
    private final class StoreEntry implements Entry<Object, Object> {
        private final Object key;
        private int index;

        StoreEntry(int index) {
            this.key = keys[index];
            this.index = index;
        }

        private int currentIndex() {
            // A removal may have moved this entry to another slot or past size, so the key is
            // looked up again; -1 means the entry was removed.
            if (index >= size || !Objects.equals(keys[index], key)) {
                index = indexOf(key);
            }
            return index;
        }

        @Override
        public Object getKey() {
            return key;
        }

        @Override
        public Object getValue() {
            int i = currentIndex();
            return i == -1 ? null : values[i];
        }

        @Override
        public Object setValue(Object value) {
            int i = currentIndex();
            if (i == -1) {
                // Setting a value on a removed entry puts the key back and returns null.
                return put(key, value);
            }
            Object old = values[i];
            values[i] = value;
            return old;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Entry)) {
                return false;
            }
            Entry<?, ?> e = (Entry<?, ?>) o;
            return Objects.equals(key, e.getKey()) && Objects.equals(getValue(), e.getValue());
        }

        @Override
        public int hashCode() {
            // Key hash XOR value hash, as the Map.Entry contract requires.
            return Objects.hashCode(key) ^ Objects.hashCode(getValue());
        }

        @Override
        public String toString() {
            return key + "=" + getValue();
        }
    }
}
