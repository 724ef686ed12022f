package unnamed;

import java.util.Objects;

/**
 * Unlinks an entry from a {@link CompactHashStore} bucket chain.
 */
final class EntryRemover {

    private EntryRemover() {
    }

    /**
     * Finds the entry with this key and value in the key's bucket and unlinks it from the chain.
     * The slot itself is left for the caller to refill.
     *
     * @return the index of the unlinked entry, or -1 when there is no such entry
     */
    static int remove(Object key, Object value, int mask, int[] table, int[] entries, Object[] keys, Object[] values) {
        // The same hash and mask as the store, so the search covers the bucket the key was put in.
        int bucket = CompactHashStore.hash(key) & mask;
        int prev = -1;
        int next = table[bucket];
        while (next != 0) {
            int i = next - 1;
            // Key and value must both match. A present key with another value is not unlinked.
            if (Objects.equals(keys[i], key) && Objects.equals(values[i], value)) {
                if (prev == -1) {
                    // The head is unlinked through the bucket. A later entry is unlinked through
                    // its predecessor.
                    table[bucket] = entries[i];
                } else {
                    entries[prev] = entries[i];
                }
                return i;
            }
            prev = i;
            next = entries[i];
        }
        return -1;
    }
}
