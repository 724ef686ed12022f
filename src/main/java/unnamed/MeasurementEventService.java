/*
 * Binder interface that reports a version and receives named events with an origin, parameters and
 * a timestamp.
 */
package unnamed;

import android.os.Bundle;
import android.os.IInterface;

public interface MeasurementEventService extends IInterface {
    public abstract int getVersion();

    public abstract void onEvent(String origin, String name, Bundle params, long timestamp);
}
