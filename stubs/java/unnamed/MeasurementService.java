// Stand-in for the host's measurement service (not the real service): keeps the user properties
// set on it in memory so they can be read back.
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public class MeasurementService {

    /** One user property as it was last set. */
    public static final class UserProperty {
        public final String origin;
        public final String name;
        public final Object value;
        public final boolean persist;
        public final long timestamp;

        UserProperty(String origin, String name, Object value, boolean persist, long timestamp) {
            this.origin = origin;
            this.name = name;
            this.value = value;
            this.persist = persist;
            this.timestamp = timestamp;
        }
    }

    private final Map<String, UserProperty> userProperties = new LinkedHashMap<>();

    public synchronized void setUserProperty(String origin, String name, Object value, boolean persist, long timestamp) {
        userProperties.put(name, new UserProperty(origin, name, value, persist, timestamp));
    }

    public synchronized UserProperty getUserProperty(String name) {
        return userProperties.get(name);
    }

    public synchronized Map<String, UserProperty> getUserProperties() {
        return new LinkedHashMap<>(userProperties);
    }
}
