package nz.org.minolin.quake.adapter;

import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A map marker with a fixed white ring and a second coloured circle that grows and fades in 50
 * steps. All map calls are intended for the UI thread.
 */
public class QuakePulsingMarker {
	private static final String TAG = "QuakePulsingMarker";
	
	/** The parameters */
	private final MarkerOptions mMarkerOptions;
    private final int mCircleColor;
    private final int mMmi;

	public static final float MAX_CIRCLE_WIDTH = 10.f;
	private final static int PULSING_STEPS = 50;

    public static final int ICON_SIZE = 10;
    public static final int PULSING_INTERVAL = 40;

    /** google map rendering fields */
    private GoogleMap mGoogleMap;
    private Marker mMarker;
    private Circle mCircleWhite;
    private Circle mCircleAnimate;
    private int mCurrentPulsingIndex;

    public QuakePulsingMarker(MarkerOptions markerOptions, int circleColor, int mmi) {
        mMarkerOptions = markerOptions;
        mCircleColor = circleColor;
        mMmi = mmi;
	}

	private void checkIfUiThread() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("This call has to be made from the UI thread.");
		}
	}

    /**
     * Converts a pixel offset at the marker to metres at the current zoom by projecting a point
     * offset diagonally by that many pixels. The diagonal offset makes the result about 1.41 times
     * the straight pixel length. Needs addToMap to have set mGoogleMap first.
     */
    private double pixelToMeters(int pixel) {
        final LatLng latLng = new LatLng(mMarkerOptions.getPosition().latitude, mMarkerOptions.getPosition().longitude);
        final Point pixelPoint = mGoogleMap.getProjection().toScreenLocation(latLng);
        Point newPoint = new Point(pixelPoint.x + pixel, pixelPoint.y + pixel);
        final LatLng newCoord = mGoogleMap.getProjection().fromScreenLocation(newPoint);

        Location location1 = new Location("");
        location1.setLatitude(latLng.latitude);
        location1.setLongitude(latLng.longitude);

        Location location2 = new Location("");
        location2.setLatitude(newCoord.latitude);
        location2.setLongitude(newCoord.longitude);

        return location1.distanceTo(location2);
    }

	/**
	 * Adds this pulsing marker and its white circle to a map.
	 * Must be called from the UI thread.
	 */
	public void addToMap(GoogleMap googleMap) {
		// Map objects may only be created on the main thread.
		checkIfUiThread();

        mGoogleMap = googleMap;
        mMarker = googleMap.addMarker(mMarkerOptions);

        // pre-added the white circle - the circle radius has to be calculated by the scale
        double meters = pixelToMeters(ICON_SIZE);

        // white circle
        CircleOptions whiteCircleOptions = new CircleOptions()
                .center(mMarker.getPosition())
                .radius(meters)
                .strokeWidth(5.0f)
                .strokeColor(Color.WHITE)
                .fillColor(Color.TRANSPARENT);
        mCircleWhite = googleMap.addCircle(whiteCircleOptions);

        // Drawn above the animated circle (z 1000) so the ring stays visible over the pulse.
        mCircleWhite.setZIndex(2000);
	}

    /**
     * Restores the circle stacking after other map objects were drawn over them.
     */
    public void bringToTop() {
        if(mCircleAnimate != null) {
            mCircleAnimate.setZIndex(1000);
        }

        if(mCircleWhite != null) {
            mCircleWhite.setZIndex(2000);
        }
    }

    public int getMmi(){
        return mMmi;
    }

    public void redrawAnimateCircle() {
        // The step wraps every 50 calls. For example, at step 10 alpha is 255 - 51 = 204, and at
        // step 49 it is 255 - 249.9 truncated = 6. The clamp never triggers within that range.
        int fillColorAlpha = 255 - ((int) (5.1 * (++mCurrentPulsingIndex % PULSING_STEPS)));

        if (fillColorAlpha < 0) {
            fillColorAlpha = 0;
        }

        // The step counter still advances before startPulsing creates the circle.
        if (mCircleAnimate != null) {
            // grow the circle with each pulsing step
            double radius = pixelToMeters(ICON_SIZE) * (1.0 + 0.1 * (mCurrentPulsingIndex % PULSING_STEPS));

            // set the colour
            int fillColor = Color.argb(
                    fillColorAlpha,
                    Color.red(mCircleColor),
                    Color.green(mCircleColor),
                    Color.blue(mCircleColor));

            // set the frame width
            float strokeWidth = MAX_CIRCLE_WIDTH - (0.2f * (mCurrentPulsingIndex % PULSING_STEPS));

            if (strokeWidth < 0) {
                strokeWidth = 0.0f;
            }

            mCircleAnimate.setRadius(radius);
            mCircleAnimate.setStrokeWidth(strokeWidth);
            mCircleAnimate.setStrokeColor(fillColor);
        }
    }

    /**
     * Call after zoom changes, since the radius in metres depends on the current scale.
     */
    public void redrawWhiteCircle() {
        if (mCircleWhite != null) {
            double radius = pixelToMeters(ICON_SIZE);

            mCircleWhite.setRadius(radius);
        }
    }

    /**
     * Removes this pulsing marker from the map. Has no effect if it was
     * not previously added. Must be called from the UI thread.
     */
    public void removeFromMap() {
        checkIfUiThread();

        if (mCircleAnimate != null) {
            mCircleAnimate.remove();
        }

        if (mCircleWhite != null) {
            mCircleWhite.remove();
        }

        if (mMarker != null) {
            mMarker.remove();
        }

        // Resets the pulse so a re-added marker starts from the first step. The map object
        // references are kept.
        mCurrentPulsingIndex = 0;
    }

    /**
     * Replaces the animated circle with a new one around the marker.
     * Must be called from the UI thread.
     */
    public void startPulsing() {
        // Requires addToMap first; mMarker and mGoogleMap are used without null checks.
        checkIfUiThread();

        if (mCircleAnimate != null) {
            mCircleAnimate.remove();
        }

        // the circle radius has to be calculated by the scale
        double meters = pixelToMeters(ICON_SIZE);
        // animate circle
        CircleOptions animateCircleOptions = new CircleOptions()
                .center(mMarker.getPosition())
                .radius(meters)
                .strokeWidth(MAX_CIRCLE_WIDTH)
                .strokeColor(mCircleColor);

        mCircleAnimate = mGoogleMap.addCircle(animateCircleOptions);
        mCircleAnimate.setZIndex(1000);
    }
}
