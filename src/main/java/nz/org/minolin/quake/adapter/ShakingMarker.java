package nz.org.minolin.quake.adapter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Wraps a Google Map marker that can be added to and removed from a map.
 */
public class ShakingMarker {
	protected MarkerOptions mMarkerOptions;
    protected Marker mMarker;

    public ShakingMarker(MarkerOptions markerOptions) {
        mMarkerOptions = markerOptions;
	}

	/**
	 * Adds this marker to a map.
	 */
	public void addToMap(GoogleMap googleMap) {
        // Calling this twice replaces the reference, and removeFromMap then removes only the
        // latest marker.
        mMarker = googleMap.addMarker(mMarkerOptions);
	}

    /**
     * Removes this marker from the map. Has no effect if it was
     * not previously added.
     */
    public void removeFromMap() {
        if (mMarker != null) {
            mMarker.remove();
        }
    }
}
