/*
 * Builds a Google map screen whose map is requested asynchronously and configured once it arrives.
 * onViewCreated calls initUi, which checks Google Play Services and asks the nested
 * SupportMapFragment for the map; onMapReady then stores it in mGoogleMap. Until that happens
 * mGoogleMap is null, so clearMap and showEmptyMap do nothing. createView inflates either the
 * quakes or the volcano layout and retains the fragment instance, so mView and the map outlive
 * activity recreation. Helpers build quake markers, pan the camera when a shaking marker is
 * tapped, redraw custom tile overlays and show or hide a loading dialog.
 */
package nz.org.minolin.quake.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.net.MalformedURLException;
import java.net.URL;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.domain.Quake;

public class MapFragment extends Fragment implements OnMapReadyCallback {

    private static final String TAG = "MapFragment";
    /**
     * Camera target used by showEmptyMap, at zoom 5.
     */
    public static final LatLng NZ_CENTRE_COORDINATES = new LatLng(-41.00, 173.00);
    public static final float SHAKING_ICON_OPACITY = 0.9f;
    /**
     * Selects the layout in createView; any value other than MAP_TYPE_VOLCANO gives the quakes
     * layout.
     */
    public static final int MAP_TYPE_QUAKES = 0;
    public static final int MAP_TYPE_VOLCANO = 1;
    /**
     * Request code passed to the Play Services error dialog in initUi.
     */
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1972;

    protected View mView;
    protected ProgressDialog mProgressDialog;

    protected GoogleMap mGoogleMap;
    protected ViewGroup mIntensitySelectView;
    /**
     * Applied in onMapReady as the highest zoom the user can reach.
     */
    private static final float MAX_MAP_ZOOM_LEVEL = 15f;

    /**
     * Returning true consumes the tap, so the map does not run its default marker handling; this
     * listener pans the camera and opens the info window itself.
     */
    protected GoogleMap.OnMarkerClickListener quakeShakingMarkerClickListener =
            new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(final com.google.android.gms.maps.model.Marker marker) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    // Pan the camera by an offset that depends on the screen density
                    int dx = 40;
                    int dy = 200;
                    // Densities with no case here, such as DENSITY_XXXHIGH or DENSITY_TV, keep the
                    // defaults of 40 and 200, as XHIGH does; XXHIGH changes only dx, so dy stays
                    // 200.
                    switch (metrics.densityDpi) {
                        case DisplayMetrics.DENSITY_LOW:
                            dx = 20;
                            dy = 80;
                            break;
                        case DisplayMetrics.DENSITY_MEDIUM:
                            dx = 25;
                            dy = 100;
                            break;
                        case DisplayMetrics.DENSITY_HIGH:
                            dx = 30;
                            dy = 150;
                            break;
                        case DisplayMetrics.DENSITY_XHIGH:
                            break;
                        case DisplayMetrics.DENSITY_XXHIGH:
                            dx = 50;
                            break;
                    }

                    Projection projection = mGoogleMap.getProjection();
                    Point markerPoint = projection.toScreenLocation(marker.getPosition());
                    // The new camera centre is dx pixels right of the marker and dy pixels above
                    // it, because screen y grows downward. For example, at DENSITY_HIGH a marker
                    // at (500, 800) gives a centre of (530, 650), so the marker ends up below and
                    // left of centre, leaving room for its info window.
                    Point newPoint = new Point(markerPoint.x + dx, markerPoint.y - dy);
                    LatLng newLoc = projection.fromScreenLocation(newPoint);
                    CameraUpdate moveUpdate = CameraUpdateFactory.newLatLng(newLoc);

                    // The screen point is converted back to a LatLng with the current projection,
                    // so the offset is computed at the current zoom before the camera moves.
                    mGoogleMap.animateCamera(moveUpdate);
                    marker.showInfoWindow();
                    return true;
                }
            };

    /**
     * Only runs once the map exists and the fragment has reached at least CREATED; otherwise
     * nothing is cleared.
     */
    public void clearMap() {
        if ((mGoogleMap != null)
                && (getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.CREATED))) {
            // clear() also removes tile overlays, so the custom tile layer below has to be added
            // again after every clear.
            this.mGoogleMap.clear();

            // Load custom tiles
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and above onMapReady sets MAP_TYPE_NONE, so this overlay supplies the
                // only base map; on older versions the normal map type is used and no overlay is
                // added.
                final int tileSize = getResources().getInteger(R.integer.minolin_custom_tile_size);
                mGoogleMap.addTileOverlay(new com.google.android.gms.maps.model.TileOverlayOptions().tileProvider(
                        new com.google.android.gms.maps.model.UrlTileProvider(tileSize, tileSize) {
                    // The base URL for MinoLin custom tiles
                    @SuppressWarnings("MalformedFormatString")
                    private final String baseUrl = getResources().getString(
                            R.string.minolin_custom_tile_url);

                    @Override
                    public URL getTileUrl(final int x, final int y, final int zoom) {
                        try {
                            // Fills the {z}, {x} and {y} placeholders of the tile URL template;
                            // for zoom 5, x 31 and y 20, "{z}/{x}/{y}" becomes "5/31/20".
                            String urlText = baseUrl.replace("{z}", Integer.toString(zoom))
                                    .replace("{x}", Integer.toString(x))
                                    .replace("{y}", Integer.toString(y));
                            return new URL(urlText);
                        } catch (MalformedURLException e) {
                            Log.e(TAG, "error " + e);
                            // A null URL tells UrlTileProvider there is no tile for this position.
                            return null;
                        }
                    }
                }));

            }
        }
    }

    /**
     * With showShakingMap the marker gets a fixed title and the quake location as snippet;
     * otherwise it carries the quake's marker properties as snippet.
     */
    protected com.google.android.gms.maps.model.MarkerOptions createQuakeMarker(final Quake quake,
                                                                    final boolean showShakingMap) {

        com.google.android.gms.maps.model.MarkerOptions markerOptions =
                new com.google.android.gms.maps.model.MarkerOptions();
        if (showShakingMap) {
            markerOptions.title("Quake location");
            markerOptions.snippet(quake.getLocation());
        } else {
            markerOptions.title("quake");
            markerOptions.snippet(quake.getMarkerProperties());
        }
        markerOptions.position(new LatLng(quake.getLatitude(), quake.getLongitude()));
        // Anchors the icon at its centre, so the icon sits on the quake coordinates rather than
        // resting above them.
        markerOptions.anchor(0.5f, 0.5f);

        // Stronger shaking draws on top; for example MMI 3 gives z-index 230 and MMI 6 gives 260.
        float zIndex = 200 + 10 * quake.getIntensity().getMmi();
        markerOptions.zIndex(zIndex);
        return markerOptions;
    }

    /**
     * Because the instance is retained, mView may still hold the view from the previous activity.
     */
    protected View createView(LayoutInflater inflater, final ViewGroup container, int mapType) {

        // Detaches the old view from its old parent before a new one is inflated, so the retained
        // view no longer stays attached to a stale hierarchy.
        if (mView != null) {
            ViewGroup currentParent = (ViewGroup) mView.getParent();
            if (currentParent != null) {
                currentParent.removeView(mView);
            }
        }

        // Inflate the layout for this fragment
        try {
            // Only the quakes layout sets mIntensitySelectView; the volcano layout leaves the
            // field unchanged.
            if (mapType == MAP_TYPE_VOLCANO) {
                mView = inflater.inflate(R.layout.fragment_volcanoes_map, container, false);
            } else {
                mView = inflater.inflate(R.layout.fragment_map, container, false);
                mIntensitySelectView = (ViewGroup) mView.findViewById(R.id.intensity_select_view);
            }
        } catch (InflateException e) {
            // The view is left as it was.
        }

        // Keeps this fragment, and with it mGoogleMap and mProgressDialog, across configuration
        // changes.
        setRetainInstance(true);
        return mView;
    }

    /**
     * Does nothing once a map is already held, so a retained fragment does not ask for the map
     * again.
     */
    protected void initUi() {
        if (mGoogleMap == null) {
            // Make sure Google Play Services is available (result code 0 means success)
            com.google.android.gms.common.GoogleApiAvailability googleApiAvailability =
                    com.google.android.gms.common.GoogleApiAvailability.getInstance();
            int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(getActivity());
            // A non-zero result shows the Play Services error dialog and returns before the map is
            // requested, so mGoogleMap stays null.
            if (resultCode != 0) {
                Dialog dialog = googleApiAvailability.getErrorDialog(getActivity(), resultCode,
                        REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
                return;
            }

            // Get the map.
            SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager()
                    .findFragmentById(R.id.map);
            // The map fragment is looked up first in the manager that holds this fragment, then
            // among this fragment's child fragments, so a map nested in this fragment's own layout
            // is also found.
            if (mapFragment == null) {
                mapFragment = (SupportMapFragment) getChildFragmentManager()
                        .findFragmentById(R.id.map);
            }

            // onMapReady is called later with the map.
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mGoogleMap = googleMap;
        if (mGoogleMap != null) {

            // Map type: 0 = none (custom tiles are drawn), 1 = normal
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // MAP_TYPE_NONE draws no base map, so on API 21 and above only the custom tile
                // overlay from clearMap is visible.
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            } else {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            // Tilt and rotation are disabled, so the camera stays flat and north-up, and the map
            // toolbar is hidden.
            mGoogleMap.getUiSettings().setTiltGesturesEnabled(false);
            mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
            mGoogleMap.getUiSettings().setRotateGesturesEnabled(false);
            mGoogleMap.setMaxZoomPreference(MAX_MAP_ZOOM_LEVEL);
        }
    }

    /**
     * initUi runs here rather than in createView because the map fragment can only be found once
     * the view hierarchy exists.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUi();
    }

    /**
     * Does nothing before onMapReady. The camera jumps to the New Zealand centre at zoom 5 without
     * animation, and then the map is cleared and its tiles reloaded.
     */
    protected void showEmptyMap() {
        if (mGoogleMap != null) {
            CameraUpdate centreCam = CameraUpdateFactory.newLatLngZoom(NZ_CENTRE_COORDINATES, 5f);
            mGoogleMap.moveCamera(centreCam);
            clearMap();
        }
    }

    /**
     * Runs only while the fragment is at least RESUMED; calls made at other times are dropped,
     * including a request to hide the dialog. The work is posted to the UI thread, so this can be
     * called from a background thread.
     */
    protected void showLoadingProgress(final boolean showLoading) {
        if (getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (showLoading) {
                        // A retained fragment's dialog may belong to an activity destroyed since.
                        if (mProgressDialog == null || mProgressDialog.getOwnerActivity() != getActivity()) {
                            // A new dialog is created the first time and whenever the existing one
                            // belongs to another activity instance.
                            mProgressDialog = new ProgressDialog(getActivity());
                        }
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.show();
                        mProgressDialog.getWindow()
                                .setBackgroundDrawableResource(android.R.color.transparent);
                        // Set after show(), this replaces the dialog's default content with the
                        // custom loading layout on a transparent background.
                        mProgressDialog.setContentView(R.layout.loading_progress);
                    } else if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                        // Dismisses only a dialog that is showing; a hide request with no dialog
                        // does nothing.
                        mProgressDialog.dismiss();
                    }
                }
            });
        }
    }
}
