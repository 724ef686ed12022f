package unnamed;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the current flag map (flag name to value) read by {@link FlagEvaluator} in release
 * builds; empty until flags are set.
 */
public final class FlagsHolder {
    /**
     * Replaced as a whole with set(), so readers always see one complete map. It starts as the
     * empty map from Collections.emptyMap, which cannot be modified.
     */
    public static final AtomicReference<Map<String, String>> FLAGS =
            new AtomicReference<Map<String, String>>(Collections.<String, String>emptyMap());

    private FlagsHolder() {
    }
}
