/*
 * Shows recent quakes, measured station shaking and aggregated felt reports as marker layers on a
 * Google map. Once the parent's map is ready, onMapReady sets up the controls, and initMap starts
 * the quake, measured-shaking and felt-report requests. Their callbacks turn report lists into
 * ShakingMarker lists held in fields, and the layer popup, the two switches and the camera
 * listener then add those lists to the map or remove them. Felt reports are requested at a geohash
 * precision chosen from zoom level and report count, and the marker list for each precision is
 * cached so that returning to that precision reuses it. The strongest quakes from the last hour
 * pulse, redrawn by a handler loop.
 */
package nz.org.minolin.quake.fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.adapter.MapInfoWindowAdapter;
import nz.org.minolin.quake.adapter.QuakePulsingMarker;
import nz.org.minolin.quake.adapter.ShakingMarker;
import nz.org.minolin.quake.domain.Quake;
import nz.org.minolin.quake.domain.ShakingReport;
import nz.org.minolin.quake.enums.Intensity;
import nz.org.minolin.quake.network.MinoLinAPIClient;
import nz.org.minolin.quake.util.DialogUtil;
import nz.org.minolin.quake.util.NavigationUtil;
import nz.org.minolin.quake.util.SystemServiceUtil;

import androidx.core.content.ContextCompat;

/**
 * Fragment for reported and measured shaking.
 */
public class ShakingFragment extends MapFragment implements CompoundButton.OnCheckedChangeListener {

    public static final String EXTRA_IN__INTENSITY = "nz.org.minolin.quake.EXTRA_IN__INTENSITY";

    /**
     * Age limit in hours for quakes to be drawn: showQuakes keeps only quakes dated after now
     * minus this many hours.
     */
    public static final int QUAKE_TIME_WINDOW_HOURS = 1;
    private static final String TAG = "ShakingFragment";
    /**
     * Milliseconds before the first animation frame is posted, since postDelayed takes
     * milliseconds.
     */
    private static final int QUAKE_PULSING_DELAY = 300;

    /**
     * Only the first this-many markers in the sorted mQuakeMarkers pulse, which are the
     * highest-MMI quakes because of the descending sort.
     */
    private static final int MAX_ANIMATED_QUAKES = 10;

    // Layer ids: 0 = PGA, 1 = PGV, 2 = shaking (MMI)
    private int mSelectedShakingLayer = ShakingReport.STRONG_SHAKING_MMI;

    /**
     * Mirror the felt-reports and measured-shaking switches; fetch callbacks and showShakingLayer
     * read them to decide whether freshly built markers go on the map.
     */
    private boolean mIsReportedShakingLayerOn;
    private boolean mIsMeasuredShakingLayerOn;

    /**
     * Quake markers sorted by descending MMI. Index order matters because only the first
     * MAX_ANIMATED_QUAKES entries are animated.
     */
    private List<QuakePulsingMarker> mQuakeMarkers;
    /**
     * Raw report lists from the last responses, kept so that markers can be rebuilt without a new
     * request.
     */
    private List<ShakingReport> mAllReportedShaking;
    private List<ShakingReport> mAllMeasuredShaking;
    /**
     * One marker list per measured layer, all built from mAllMeasuredShaking by showStrongShaking.
     * Only MMI markers filter on MMI >= 3; the PGA and PGV lists hold one marker per report.
     */
    private List<ShakingMarker> mmiShakingMarkers;
    private List<ShakingMarker> pgvShakingMarkers;
    private List<ShakingMarker> pgaShakingMarkers;
    /**
     * Felt-report markers for the current mGeohash precision. This is the same list object as the
     * cached entry under that precision, or null when nothing is cached yet.
     */
    private List<ShakingMarker> repportedShakingMarkers;
    /**
     * Cache of felt-report marker lists keyed by the geohash precision as a string, e.g. "5". Only
     * showReportedShaking puts entries, and always with a non-null list.
     */
    private Map<String, List<ShakingMarker>> mFeltMarkersByGeoHash;
    /**
     * Inflated once and reused on every popup opening, so the same button views get their click
     * listeners replaced each time.
     */
    private View mLayerOptionsView;

    /**
     * Sum of counts of felt reports with MMI >= 3 from the last build; getGeoHash uses it to
     * coarsen precision at low zoom.
     */
    private int mTotalReports;

    /**
     * Non-null only while the pulsing loop is scheduled; startQuakePulsing uses this to avoid
     * posting a second loop.
     */
    private Handler mQuakeAnimationHandler;
    /**
     * Zoom at which markers were last redrawn. It starts at 5.0 to match the initial camera zoom
     * that initMap sets.
     */
    private float mCurrentZoom = 5.0f;
    /**
     * Current felt-report geohash precision. It is sent in the request URL and used as the cache
     * key.
     */
    private int mGeohash = 5;

    /**
     * Sorts in descending MMI: compare(lhs MMI 3, rhs MMI 5) returns 5 - 3 = 2, which places the
     * MMI 5 marker first.
     */
    private final Comparator mPulsingMarkerComparator = new Comparator<QuakePulsingMarker>() {
        @Override
        public int compare(QuakePulsingMarker lhs, QuakePulsingMarker rhs) {
            return rhs.getMmi() - lhs.getMmi();
        }
    };

    /**
     * One animation frame: redraws the pulse circle of up to MAX_ANIMATED_QUAKES markers, then
     * reschedules itself 40 ms later. The loop runs until onDestroy removes the callback.
     */
    private final Runnable mPulsingRunnable = new Runnable() {
        @Override
        public void run() {
            // Iterates the whole list but only touches indices 0 to 9, so with 14 markers the last
            // 4 stay static.
            for (int i = 0, iSize = mQuakeMarkers.size(); i < iSize; i++) {
                if (i < MAX_ANIMATED_QUAKES) {
                    mQuakeMarkers.get(i).redrawAnimateCircle();
                }
            }
            mQuakeAnimationHandler.postDelayed(mPulsingRunnable, 40);
        }
    };

    /**
     * Recomputes precision from the current zoom. A reload happens only when the precision changed
     * and the caller asked for it. fetchReportedShaking passes false because refreshFeltReports
     * can itself call fetchReportedShaking.
     */
    private void checkGeoHash(boolean shouldRefresh) {
        int newGeoHash = getGeoHash();
        if (newGeoHash != mGeohash) {
            mGeohash = newGeoHash;
            if (shouldRefresh) {
                refreshFeltReports();
            }
        }
    }

    /**
     * Called on every camera move. Work is done only once the zoom has drifted more than 0.5 from
     * the last handled zoom. From 5.0, moving to 5.3 does nothing; a later 5.6 gives a difference
     * of 0.6 and triggers a redraw, a precision check and a new baseline of 5.6.
     */
    private void checkZoomLevel() {
        float zoomLevel = mGoogleMap.getCameraPosition().zoom;
        float zoomDiff = mCurrentZoom - zoomLevel;

        if (Math.abs(zoomDiff) > 0.5) {
            redrawQuakeWhiteCircle();
            checkGeoHash(true);
            // Baseline is updated only after a handled change, so small steps accumulate until
            // they cross the threshold.
            mCurrentZoom = mGoogleMap.getCameraPosition().zoom;
        }
    }

    /**
     * Builds a centred, semi-transparent marker whose z-index comes from the report for this
     * layer. It is added to the map only when isVisible is true, so hidden layers can be prepared
     * and shown later through addToMap.
     */
    private ShakingMarker createShakingMarker(ShakingReport shaking, int layerid, boolean isVisible) {
        final MarkerOptions options = new MarkerOptions();

        final String title = shaking.getInfoWindowTitle();
        options.title(title);

        options.snippet(shaking.getInfoProperties());

        options.position(new LatLng(shaking.getLatitude(), shaking.getLongitude()));
        // A fixed zoom value of 6 fails the "< 6" test in createShakingMarkerIcon, so these
        // markers always use the unscaled resource icon.
        options.icon(createShakingMarkerIcon(shaking, layerid, 6));
        options.alpha(SHAKING_ICON_OPACITY);
        options.anchor(0.5f, 0.5f);
        options.zIndex(shaking.getMarkerOrder(layerid));
        final ShakingMarker shakingMarker = new ShakingMarker(options);
        if (isVisible) {
            shakingMarker.addToMap(mGoogleMap);
        }
        return shakingMarker;
    }

    /**
     * Shows the layer chooser. Each of the three buttons sets mSelectedShakingLayer, swaps the
     * visible marker layer and re-highlights the buttons.
     */
    private void displayLayerOptionsPopupWindow(View anchorView) {
        final ViewGroup shakingLayerButton;
        final ViewGroup pgaLayerButton;
        final ViewGroup pgvLayerButton;

        final PopupWindow popup = new PopupWindow(getActivity());

        // Inflated only on first use; later calls reuse the view and its button instances.
        if (mLayerOptionsView == null) {
            mLayerOptionsView = getLayoutInflater().inflate(R.layout.shaking_layers_popup, null);
        }
        View layout = mLayerOptionsView.findViewById(R.id.shaking_layers_view);

        shakingLayerButton = (ViewGroup) mLayerOptionsView.findViewById(R.id.shaking_layers_shaking);
        pgaLayerButton = (ViewGroup) mLayerOptionsView.findViewById(R.id.shaking_layers_pga);
        pgvLayerButton = (ViewGroup) mLayerOptionsView.findViewById(R.id.shaking_layers_pgv);

        shakingLayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show the shaking layer
                mSelectedShakingLayer = ShakingReport.STRONG_SHAKING_MMI;
                showShakingLayer(mSelectedShakingLayer);
                updateLayerButtons(pgaLayerButton, pgvLayerButton, shakingLayerButton, mSelectedShakingLayer);
            }
        });
        pgaLayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show the PGA layer
                showShakingLayer(ShakingReport.STRONG_SHAKING_PGA);
                mSelectedShakingLayer = ShakingReport.STRONG_SHAKING_PGA;
                updateLayerButtons(pgaLayerButton, pgvLayerButton, shakingLayerButton, mSelectedShakingLayer);
            }
        });
        pgvLayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show the PGV layer
                showShakingLayer(ShakingReport.STRONG_SHAKING_PGV);
                mSelectedShakingLayer = ShakingReport.STRONG_SHAKING_PGV;
                updateLayerButtons(pgaLayerButton, pgvLayerButton, shakingLayerButton, mSelectedShakingLayer);
            }
        });

        // Highlights the current layer before the popup appears, so reopening shows the previous
        // choice.
        updateLayerButtons(pgaLayerButton, pgvLayerButton, shakingLayerButton, mSelectedShakingLayer);

        // Measured with no constraints so that getMeasuredWidth and getMeasuredHeight hold the
        // popup's natural size for the position arithmetic below.
        layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popup.setContentView(mLayerOptionsView);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_round_corner));

        // Places the popup to the left of the anchor and shifts it up by its own height. For an
        // anchor at left 900 and bottom 1200 with height 100, and a 300 by 400 popup, x = 900 -
        // 300 = 600 and y = 1200 + 100 - 400 - 50 = 850.
        int x = anchorView.getLeft() - layout.getMeasuredWidth();
        int y = anchorView.getBottom() + anchorView.getHeight() - layout.getMeasuredHeight() - 50;

        popup.showAtLocation(anchorView, Gravity.TOP | Gravity.LEFT | Gravity.CENTER_HORIZONTAL,
                x, y);

        popup.showAsDropDown(anchorView);

    }

    /**
     * Requests quakes only when online; offline it returns without showing progress. The callback
     * goes through processQuakeRequestResult, which draws the markers and ends the loading state.
     */
    private void fetchQuakes() {
        if (SystemServiceUtil.isOnline(getContext())) {

            // The idling flag is set to true for the request and set back to false by every
            // completion path.
            if (getActivity() != null) {
                ((MainActivity)getActivity()).setIdling4Testing(true);
            }
            showLoadingProgress(true);

            MinoLinAPIClient.OnQuakeFinishCallback callback = new MinoLinAPIClient.OnQuakeFinishCallback() {
                @Override
                public void onFinish(List<Quake> quakes) {
                    processQuakeRequestResult(quakes);
                }
            };
            MinoLinAPIClient.getInstance()
                    .withFilter(Intensity.Weak)
                    .getQuakeAsync(callback);
        }
    }

    /**
     * Requests felt reports at the current precision. checkGeoHash(false) updates mGeohash first
     * so the URL and the later cache key agree, without starting a second refresh.
     */
    private void fetchReportedShaking() {
        if (SystemServiceUtil.isOnline(getContext())) {
            checkGeoHash(false);
            if (getActivity() != null) {
                ((MainActivity)getActivity()).setIdling4Testing(true);
            }
            showLoadingProgress(true);

            MinoLinAPIClient.OnShakingFinishCallback callback = new MinoLinAPIClient.OnShakingFinishCallback() {
                @Override
                public void onFinish(List<ShakingReport> shakingReports) {
                    // The result is always stored, but markers are built only while the
                    // felt-reports layer is on; either way the loading ends.
                    mAllReportedShaking = shakingReports;
                    if (mIsReportedShakingLayerOn) {
                        showReportedShaking();
                    } else {
                        showLoadingProgress(false);
                        if (getActivity() != null) {
                            ((MainActivity)getActivity()).setIdling4Testing(false);
                        }
                    }
                }
            };
            // The precision is appended as a query parameter, e.g. "&geohash=5".
            String reportedUrl = getResources().getString(R.string.minolin_api_url_shaking_reported) + "&geohash=" + mGeohash;

            MinoLinAPIClient.getInstance().getShakingAsync(reportedUrl, callback);
        }
    }

    /**
     * Measured shaking does not depend on geohash, so once a non-empty list is held it is reused
     * and markers are just rebuilt for layerid. An empty or null list causes a new request when
     * online.
     */
    private void fetchStrongShaking(final int layerid) {
        if (mAllMeasuredShaking != null && mAllMeasuredShaking.size() > 0) {
            showStrongShaking(layerid);
            return;
        }

        if (SystemServiceUtil.isOnline(getContext())) {

            if (getActivity() != null) {
                ((MainActivity)getActivity()).setIdling4Testing(true);
            }
            showLoadingProgress(true);

            MinoLinAPIClient.OnShakingFinishCallback callback = new MinoLinAPIClient.OnShakingFinishCallback() {
                @Override
                public void onFinish(List<ShakingReport> shakingReports) {
                    mAllMeasuredShaking = shakingReports;
                    showStrongShaking(layerid);
                }
            };
            // layerid is final so the callback can build markers for the layer that was requested.
            MinoLinAPIClient.getInstance().getShakingAsync(getResources().getString(R.string.minolin_api_url_shaking_strong), callback);
        }
    }

    // Geohash precision for felt reports, based on zoom level and number of reports.
    private int getGeoHash() {
        // Zoom 9 or more gives precision 6, and zoom 6 to below 9 gives 5. Below zoom 6 the result
        // is 5, or 4 when the last build counted more than 5000 reports. For example, zoom 5.0
        // with 6000 reports gives 4.
        float currentZoom = mGoogleMap.getCameraPosition().zoom;
        int geoHash;
        if (currentZoom >= 9) {
            geoHash = 6;
        } else if (currentZoom >= 6) {
            geoHash = 5;
        } else {
            geoHash = 5;
            if (mTotalReports > 5000) {
                geoHash = 4;
            }
        }
        return geoHash;
    }

    // Return past time.
    public static Date getPastTime(int hours) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(cal.getTimeInMillis() - hours * 60 * 60 * 1000);

        return cal.getTime();
    }

    /**
     * Removes every marker in the list from the map but keeps the list, so the layer can be shown
     * again without rebuilding. Null means nothing is built yet and is ignored.
     */
    private void hideShakingLayer(List<ShakingMarker> layerMarkers) {
        if (layerMarkers != null) {
            for (ShakingMarker marker : layerMarkers) {
                marker.removeFromMap();
            }
        }
    }

    /**
     * Sets up the quakes/shaking segmented control, the map key and layers buttons, and the info
     * button. Only the info button is set up when mIntensitySelectView is null.
     */
    private void initButtons() {
        final ViewGroup intensitySeletctor = mIntensitySelectView;
        if (intensitySeletctor != null) {
            intensitySeletctor.setVisibility(View.VISIBLE);
            ViewGroup intensityFilters = (ViewGroup) mView.findViewById(R.id.intensity_filter_view);
            intensityFilters.setVisibility(View.GONE);
            final RadioGroup segmentSelect = (RadioGroup) intensitySeletctor.findViewById(R.id
                    .quakes_shaking_switch_view);

            RadioButton segmentButton = (RadioButton) intensitySeletctor.findViewById(R.id.switch_quakes_shaking_quakes);
            segmentButton.setTextColor(getResources().getColor(R.color.grey_3));
            segmentButton = (RadioButton) intensitySeletctor.findViewById(R.id.switch_quakes_shaking_shaking);
            segmentButton.setTextColor(Color.WHITE);
            // Checked before the group listener is attached, so this initial selection does not
            // trigger navigation.
            segmentButton.setChecked(true);

            RadioButton segmentLeft = (RadioButton) intensitySeletctor.findViewById(R.id.segment_select_left);
            segmentLeft.setBackgroundColor(getResources().getColor(R.color.darkblue));
            RadioButton segmentRight = (RadioButton) intensitySeletctor.findViewById(R.id.segment_select_right);
            segmentRight.setBackgroundColor(getResources().getColor(R.color.crimson));

            segmentSelect.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Only selecting the quakes segment acts: it swaps this screen for the quakes
                    // list.
                    if (checkedId == R.id.switch_quakes_shaking_quakes) {
                        showQuakesList();
                    }
                }
            });

            final ViewGroup mapKeyLayers = (ViewGroup) mView.findViewById(R.id.map_key_layers);

            final ViewGroup maplayersButton = (ViewGroup) mapKeyLayers.findViewById(R.id.button_map_layers);
            final View mapLayersSelectIndicator = mapKeyLayers.findViewById(R.id.tab_indicator_layers);

            final ViewGroup mapKeyButton = (ViewGroup) mapKeyLayers.findViewById(R.id.button_map_key);
            final View mapKeySelectIndicator = mapKeyLayers.findViewById(R.id.tab_indicator_key);

            mapKeyLayers.setVisibility(View.VISIBLE);
            maplayersButton.setVisibility(View.VISIBLE);
            // The layers and key buttons act as tabs: opening one resets the other's background
            // and hides its indicator.
            maplayersButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    mapKeyButton.setBackgroundColor(getResources().getColor(R.color.grey_1));
                    mapKeySelectIndicator.setVisibility(View.INVISIBLE);
                    showMapLayerOptions(maplayersButton, mapLayersSelectIndicator);
                }
            });

            mapKeyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    maplayersButton.setBackgroundColor(getResources().getColor(R.color.grey_1));
                    mapLayersSelectIndicator.setVisibility(View.INVISIBLE);
                    showMapKey(mapKeyButton, mapKeySelectIndicator);
                }
            });

        }
        DialogUtil.showInfoButton(getActivity(), getResources().getString(R.string.shaking_info_text));
    }

    /**
     * Resets the map and starts loading. Offline, it returns after the network check, before any
     * fetch or listener is set up.
     */
    private void initMap() {
        clearMap();
        if (!MinoLinAPIClient.checkNetwork(getContext(), getContext().getString(R.string.quakes_list_refresh_offline_dialog_message))) {
            return;
        }

        // Sets the initial precision from the camera before the felt-report URL is built. The
        // camera move to New Zealand below happens after the requests start.
        checkGeoHash(false);

        mGoogleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(getContext()));
        mGoogleMap.setOnMarkerClickListener(quakeShakingMarkerClickListener);

        fetchQuakes();

        // Measured shaking starts on the MMI layer, matching the initial mSelectedShakingLayer.
        fetchStrongShaking(ShakingReport.STRONG_SHAKING_MMI);
        fetchReportedShaking();

        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(NZ_CENTRE_COORDINATES, 5.0f));

        // Zoom changes drive the quake circle redraw and felt-report precision switches through
        // checkZoomLevel.
        mGoogleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {

            @Override
            public void onCameraMove() {
                checkZoomLevel();
            }
        });
    }

    /**
     * Hides quake-specific views and builds the controls. Both switches start checked, and the map
     * is loaded last.
     */
    private void initUiForShaking() {
        final ViewGroup quakeInfoView = (ViewGroup) mView.findViewById(R.id.quake_info_view);
        quakeInfoView.setVisibility(View.GONE);

        ViewGroup reportShareView = (ViewGroup) mView.findViewById(R.id.report_share_view);
        reportShareView.setVisibility(View.GONE);

        initButtons();

        final ViewGroup mapSwitches = (ViewGroup) mView.findViewById(R.id.map_switches);
        if (mapSwitches != null) {
            mapSwitches.setVisibility(View.VISIBLE);
            Switch feltReportsSwitch = (Switch) mView.findViewById(R.id.switch_felt_reports);
            // Each switch is checked before this fragment is registered as its listener, so the
            // initial state does not fire onCheckedChanged.
            feltReportsSwitch.setChecked(true);
            feltReportsSwitch.setOnCheckedChangeListener(this);

            Switch stationsSwitch = (Switch) mView.findViewById(R.id.switch_measured_shaking);
            stationsSwitch.setChecked(true);
            stationsSwitch.setOnCheckedChangeListener(this);
            // Set before initMap so that the fetch callbacks put the first felt and measured
            // markers on the map. If the switch container is missing, the flags stay false and
            // felt results are stored but not drawn.
            mIsReportedShakingLayerOn = true;
            mIsMeasuredShakingLayerOn = true;
        }
        initMap();

    }

    private void processQuakeRequestResult(List<Quake> quakes) {
        showQuakes(quakes);
        showLoadingProgress(false);
        if (getActivity() != null) {
            ((MainActivity)getActivity()).setIdling4Testing(false);
        }
    }

    /**
     * Asks every quake marker, animated or not, to redraw its white circle; this is called after a
     * significant zoom change.
     */
    private void redrawQuakeWhiteCircle() {
        if (mQuakeMarkers != null) {
            for (QuakePulsingMarker quakeMarker : mQuakeMarkers) {
                quakeMarker.redrawWhiteCircle();
            }
        }
    }

    /**
     * Reacts to a precision change only while the MMI layer and felt reports are both on. It hides
     * the old precision's markers and switches to the cached list for the new precision. It shows
     * that list if it exists, and fetches otherwise.
     */
    private void refreshFeltReports() {
        if (mSelectedShakingLayer == ShakingReport.STRONG_SHAKING_MMI && mIsReportedShakingLayerOn) {
            // turn off the current layer
            showReportedShaking(false);
            updateCurrentReportMarkers();
            if (repportedShakingMarkers != null) {
                showReportedShaking(true);
            } else {
                fetchReportedShaking();
            }
        }

    }

    /**
     * Highlights the key tab and opens a dialog showing only the legend column for the selected
     * layer; closing the dialog resets the tab.
     */
    private void showMapKey(final ViewGroup button, final View indicator) {
        button.setBackgroundColor(Color.WHITE);
        indicator.setVisibility(View.VISIBLE);

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_round_corner);
        dialog.setContentView(R.layout.shaking_map_key);

        final ViewGroup pgaColumn = (ViewGroup) dialog.findViewById(R.id.map_key_pga_col);
        final ViewGroup pgvColumn = (ViewGroup) dialog.findViewById(R.id.map_key_pgv_col);
        final ViewGroup mmiColumn = (ViewGroup) dialog.findViewById(R.id.map_key_shaking_col);

        if (mSelectedShakingLayer == ShakingReport.STRONG_SHAKING_PGA) {
            pgaColumn.setVisibility(View.VISIBLE);
            pgvColumn.setVisibility(View.GONE);
            mmiColumn.setVisibility(View.GONE);

        } else if (mSelectedShakingLayer == ShakingReport.STRONG_SHAKING_PGV) {
            pgvColumn.setVisibility(View.VISIBLE);
            pgaColumn.setVisibility(View.GONE);
            mmiColumn.setVisibility(View.GONE);
        } else {
            // default or reported selected
            pgvColumn.setVisibility(View.GONE);
            pgaColumn.setVisibility(View.GONE);
            mmiColumn.setVisibility(View.VISIBLE);
        }


        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                button.setBackgroundColor(getResources().getColor(R.color.grey_1));
                indicator.setVisibility(View.INVISIBLE);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The popup is positioned against the button's parent, not the button itself.
     */
    private void showMapLayerOptions(final ViewGroup button, final View indicator) {
        button.setBackgroundColor(Color.WHITE);
        indicator.setVisibility(View.VISIBLE);

        final View anchorView = (View) button.getParent();
        displayLayerOptionsPopupWindow(anchorView);
    }

    /**
     * The felt and measured switches only apply to the MMI layer, so updateLayerButtons hides them
     * for PGA and PGV.
     */
    private void showMapSwitches(boolean show) {
        ViewGroup mapSwitches = (ViewGroup) mView.findViewById(R.id.map_switches);
        if (mapSwitches != null) {
            mapSwitches.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rebuilds quake markers from a fresh response, keeping only quakes dated after one hour ago,
     * then sorts by MMI and shows them. A null or empty response, or a missing view, leaves the
     * existing markers unchanged.
     */
    private void showQuakes(List<Quake> quakes) {
        if (quakes == null || quakes.size() <= 0 || mView == null) {
            return;
        }
        if (mQuakeMarkers == null) {
            mQuakeMarkers = new ArrayList<>();
        } else {
            // clear the old markers
            mQuakeMarkers.clear();
        }

        Date timespan = getPastTime(QUAKE_TIME_WINDOW_HOURS);

        for (Quake quake : quakes) {
            // before() is strict, so a quake dated exactly at the cutoff is skipped.
            if (timespan.before(quake.getDate())) {
                final MarkerOptions options = createQuakeMarker(quake);
                options.infoWindowAnchor(0.5f, 0.5f);

                final QuakePulsingMarker quakeMarker = new QuakePulsingMarker(options, quake.getIntensityColor(),
                        quake.getIntensity().getMmi());
                mQuakeMarkers.add(quakeMarker);
            }

        }

        // Descending MMI order makes the first MAX_ANIMATED_QUAKES markers the strongest ones,
        // which are the only ones that pulse.
        Collections.sort(mQuakeMarkers, mPulsingMarkerComparator);
        showQuakes();
    }

    /**
     * Leaves this screen by clearing the activity's remembered master fragment and loading the
     * quakes navigation item.
     */
    private void showQuakesList() {
        MainActivity activity = (MainActivity)getActivity();
        activity.setLastMasterFragment(null);
        activity.loadNavigationItem(R.id.nav_quakes);
    }

    /**
     * Builds and immediately shows markers for felt reports with MMI >= 3, and caches the list
     * under the current precision. It also records their summed counts for getGeoHash. With no
     * reports, mTotalReports becomes 0 and the marker list and cache are left as they were.
     */
    private void showReportedShaking() {
        int totaReports = 0;
        if (mAllReportedShaking != null && mAllReportedShaking.size() > 0) {
            if (repportedShakingMarkers == null) {
                repportedShakingMarkers = new ArrayList<>();
            } else {
                // clear the old markers
                repportedShakingMarkers.clear();
            }


            for (ShakingReport shakingReport : mAllReportedShaking) {

                if (shakingReport.getMmi() >= 3) {
                    repportedShakingMarkers.add(createShakingMarker(shakingReport, ShakingReport.STRONG_SHAKING_MMI, true));
                    // Counts come from each report's getCount, so one marker can stand for many
                    // reports, e.g. markers with counts 120 and 30 add 150.
                    totaReports += shakingReport.getCount();
                }

            }

            if (mFeltMarkersByGeoHash == null) {
                mFeltMarkersByGeoHash = new HashMap<>();
            }
            mFeltMarkersByGeoHash.put(Integer.toString(mGeohash), repportedShakingMarkers);
        }

        // Loading always ends here, whether or not any markers were built.
        mTotalReports = totaReports;
        showLoadingProgress(false);
        if (getActivity() != null) {
            ((MainActivity)getActivity()).setIdling4Testing(false);
        }
    }

    /**
     * Makes layerID the visible measured layer. PGA and PGV hide everything else, including felt
     * reports. MMI hides PGA and PGV, shows felt reports if that switch is on, and shows MMI
     * markers only if the measured switch is on. Any layer with no markers yet is loaded through
     * fetchStrongShaking.
     */
    private void showShakingLayer(int layerID) {
        boolean shouldShow = true;
        List<ShakingMarker> layerMarkers;
        if (layerID == ShakingReport.STRONG_SHAKING_PGV) {
            hideShakingLayer(pgaShakingMarkers);
            hideShakingLayer(mmiShakingMarkers);
            // turn off the current layer
            hideShakingLayer(repportedShakingMarkers);
            layerMarkers = pgvShakingMarkers;
        } else if (layerID == ShakingReport.STRONG_SHAKING_PGA) {
            hideShakingLayer(pgvShakingMarkers);
            hideShakingLayer(mmiShakingMarkers);
            // turn off the current layer
            hideShakingLayer(repportedShakingMarkers);
            layerMarkers = pgaShakingMarkers;

        } else {
            hideShakingLayer(pgaShakingMarkers);
            hideShakingLayer(pgvShakingMarkers);

            layerMarkers = mmiShakingMarkers;
            shouldShow = mIsMeasuredShakingLayerOn;

            // default or reported selected
            if (repportedShakingMarkers != null && repportedShakingMarkers.size() > 0) {
                // show the reported shaking
                if (mIsReportedShakingLayerOn) {
                    showShakingLayer(repportedShakingMarkers);
                }
            } else {
                // Felt markers are missing or empty, so they are loaded; the callback shows them
                // only if the felt switch is on.
                fetchReportedShaking();
            }

        }

        if (layerMarkers != null && layerMarkers.size() > 0) {
            if (shouldShow) {
                showShakingLayer(layerMarkers);
            }
        } else {
             fetchStrongShaking(layerID);
        }

    }

    /**
     * Rebuilds all three measured-marker lists from mAllMeasuredShaking in one pass. Only the list
     * for layerID is put on the map, and the other two stay hidden until showShakingLayer adds
     * them. A null or empty list builds nothing but still ends loading.
     */
    private void showStrongShaking(int layerID) {
        if (mAllMeasuredShaking != null && mAllMeasuredShaking.size() > 0) {
            if (mmiShakingMarkers == null) {
                mmiShakingMarkers = new ArrayList<>();
            } else {
                // clear the old markers
                mmiShakingMarkers.clear();
            }

            if (pgaShakingMarkers == null) {
                pgaShakingMarkers = new ArrayList<>();
            } else {
                // clear the old markers
                pgaShakingMarkers.clear();
            }

            if (pgvShakingMarkers == null) {
                pgvShakingMarkers = new ArrayList<>();
            } else {
                // clear the old markers
                pgvShakingMarkers.clear();
            }


            for (ShakingReport shakingReport : mAllMeasuredShaking) {

                if (shakingReport.getMmi() >= 3) {
                    mmiShakingMarkers.add(createShakingMarker(shakingReport, ShakingReport.STRONG_SHAKING_MMI, layerID == ShakingReport.STRONG_SHAKING_MMI));
                }
                pgaShakingMarkers.add(createShakingMarker(shakingReport, ShakingReport.STRONG_SHAKING_PGA, layerID == ShakingReport.STRONG_SHAKING_PGA));
                pgvShakingMarkers.add(createShakingMarker(shakingReport, ShakingReport.STRONG_SHAKING_PGV, layerID == ShakingReport.STRONG_SHAKING_PGV));
            }
        }
        showLoadingProgress(false);
        if (getActivity() != null) {
            ((MainActivity)getActivity()).setIdling4Testing(false);
        }
    }


    /**
     * Starts pulsing on the first MAX_ANIMATED_QUAKES markers. The frame loop is scheduled only
     * once: the first frame comes after QUAKE_PULSING_DELAY, then one every 40 ms. If a handler
     * already exists, the running loop keeps going.
     */
    private void startQuakePulsing() {
        if (mQuakeMarkers != null) {
            for (int i = 0, iSize = mQuakeMarkers.size(); i < iSize; i++) {
                if (i < MAX_ANIMATED_QUAKES) {
                    mQuakeMarkers.get(i).startPulsing();
                }
            }
            if (mQuakeAnimationHandler != null) {
                Log.i(TAG,"Animation already started");
            } else {
                mQuakeAnimationHandler = new Handler();
                // Delay the start of everything.
                mQuakeAnimationHandler.postDelayed(mPulsingRunnable,QUAKE_PULSING_DELAY);
            }
        }
    }

    /**
     * Points repportedShakingMarkers at the cached list for the current precision, or null if none
     * has been built, which tells callers to fetch.
     */
    private void updateCurrentReportMarkers() {
        if (mFeltMarkersByGeoHash != null) {
            repportedShakingMarkers = mFeltMarkersByGeoHash.get(Integer.toString(mGeohash));
        } else {
            repportedShakingMarkers = null;
        }
    }

    /**
     * Greys the selected layer's button and whitens the other two. The map switches are shown only
     * for the MMI layer.
     */
    private void updateLayerButtons(ViewGroup pgaLayerButton, ViewGroup pgvLayerButton, ViewGroup shakingLayerButton, int selectedLayer) {
        if (selectedLayer == ShakingReport.STRONG_SHAKING_PGV) {
            pgaLayerButton.setBackgroundColor(Color.WHITE);
            shakingLayerButton.setBackgroundColor(Color.WHITE);
            pgvLayerButton.setBackgroundColor(getResources().getColor(R.color.grey_1));
            showMapSwitches(false);
        } else if (selectedLayer == ShakingReport.STRONG_SHAKING_PGA) {
            pgaLayerButton.setBackgroundColor(getResources().getColor(R.color.grey_1));
            shakingLayerButton.setBackgroundColor(Color.WHITE);
            pgvLayerButton.setBackgroundColor(Color.WHITE);
            showMapSwitches(false);
        } else {
            pgaLayerButton.setBackgroundColor(Color.WHITE);
            shakingLayerButton.setBackgroundColor(getResources().getColor(R.color.grey_1));
            pgvLayerButton.setBackgroundColor(Color.WHITE);
            showMapSwitches(true);
        }
    }



    /**
     * Override Marker creation method
     */
    protected MarkerOptions createQuakeMarker(Quake quake) {
        // Starts from the parent's quake marker and replaces its icon with a 20 by 20 scaled copy.
        // This happens only while the lifecycle is at least CREATED, since the drawable needs the
        // context. If the bitmap step throws RuntimeRemoteException, the error is logged and the
        // parent's options are returned unchanged.
        MarkerOptions markerOptions = super.createQuakeMarker(quake, false);
        final BitmapDescriptor icon;

        try {
            if (getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.CREATED)) {
                Drawable drawable = ContextCompat.getDrawable(getContext(),quake.getIconResource());
                BitmapDrawable bd = (BitmapDrawable)drawable;
                Bitmap b = bd.getBitmap();
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, 20, 20, false);
                icon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(scaledBitmap);
                markerOptions.icon(icon);
            }
        } catch (RuntimeRemoteException e) {
            Log.e(TAG,"error:" + e.getMessage());
        }
        return markerOptions;
    }

    /**
     * Override marker icon creation method
     */
    protected BitmapDescriptor createShakingMarkerIcon(ShakingReport shakingReport, int layerid, int zoomLevel) {
        // Below zoom 6 the icon is scaled to the report's size for that zoom, falling back to the
        // unscaled resource on RuntimeRemoteException. At 6 and above, the resource is used
        // unscaled.
        BitmapDescriptor icon;
        if (zoomLevel < 6) {
            int iconSize = shakingReport.getIconSize(zoomLevel);
            try {
                Drawable drawable = ContextCompat.getDrawable(getContext(),shakingReport.getIconResource(layerid));
                BitmapDrawable bd = (BitmapDrawable)drawable;
                Bitmap b = bd.getBitmap();
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, iconSize, iconSize, false);
                icon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(scaledBitmap);
            } catch (RuntimeRemoteException e) {
                Log.e(TAG,"error:" + e.getMessage());
                icon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(shakingReport.getIconResource(layerid));
            }
        } else {
            icon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(shakingReport.getIconResource(layerid));
        }
        return icon;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.getId() == R.id.switch_felt_reports) {
            if (isChecked) {
                showShakingLayer(repportedShakingMarkers);
            } else {
                hideShakingLayer(repportedShakingMarkers);
            }
            mIsReportedShakingLayerOn = isChecked;

        } else if (compoundButton.getId() == R.id.switch_measured_shaking) {
            if (isChecked) {
                showShakingLayer(mmiShakingMarkers);
            } else {
                hideShakingLayer(mmiShakingMarkers);
            }
            mIsMeasuredShakingLayerOn = isChecked;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the parent's view creation with the quakes map type; the map comes later through
        // onMapReady.
        return createView(inflater, container, MAP_TYPE_QUAKES);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The lists and cached data are cleared and the pulsing stopped. Markers are not removed
        // from the map here.
        if (mQuakeAnimationHandler != null) {
            // Removing the callback ends the 40 ms loop; nulling the handler lets
            // startQuakePulsing schedule a new loop later.
            mQuakeAnimationHandler.removeCallbacks(mPulsingRunnable);
            mQuakeAnimationHandler = null;
        }
        if (mQuakeMarkers != null) {
            mQuakeMarkers.clear();
        }

        if (mmiShakingMarkers != null) {
            mmiShakingMarkers.clear();
        }

        if (pgaShakingMarkers != null) {
            pgaShakingMarkers.clear();
        }

        if (pgvShakingMarkers != null) {
            pgvShakingMarkers.clear();
        }

        if (repportedShakingMarkers != null) {
            repportedShakingMarkers.clear();
        }

        if (mFeltMarkersByGeoHash != null) {
            for (String key : mFeltMarkersByGeoHash.keySet()) {
                List<ShakingMarker> markers = mFeltMarkersByGeoHash.get(key);
                // Every stored value is non-null because showReportedShaking only puts a list it
                // has just created or filled.
                markers.clear();
            }
            mFeltMarkersByGeoHash.clear();
        }
        if (mAllMeasuredShaking != null) {
            mAllMeasuredShaking.clear();
        }

        if (mAllReportedShaking != null) {
            mAllReportedShaking.clear();
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        // mGoogleMap is a parent field; the shaking UI is built only when it is non-null after the
        // parent has handled the map.
        if (mGoogleMap != null) {
            initUiForShaking();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title and the navigation history level are set only when the host is MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setupActionBar(getResources().getString(R.string.title_quakes), false, true, false);
            NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_QUAKES_LEVEL2, NavigationUtil.NAV_ITEM_SHAKING);
        }

    }

    /**
     * Adds every quake marker to the map and starts pulsing. With no marker list yet, it requests
     * quakes instead, and their callback ends up back here.
     */
    private void showQuakes() {
        if (mQuakeMarkers != null) {
            for (QuakePulsingMarker marker : mQuakeMarkers) {
                marker.addToMap(mGoogleMap);
            }
            startQuakePulsing();
        } else {
            fetchQuakes();
        }
    }

    /**
     * Shows the current precision's felt markers, or fetches them if there is no list. Hiding
     * tolerates a null list.
     */
    private void showReportedShaking(boolean visible) {
        if (visible) {
            if (repportedShakingMarkers != null) {
                showShakingLayer(repportedShakingMarkers);
            } else {
                fetchReportedShaking();
            }
        } else {
            hideShakingLayer(repportedShakingMarkers);
        }
    }

    /**
     * Adds each marker in the list to the map; a null list is ignored.
     */
    private void showShakingLayer(List<ShakingMarker> markers) {
        if (markers != null) {
            for (ShakingMarker marker : markers) {
                marker.addToMap(mGoogleMap);
            }

        }
    }

}
