/*
 * Shows one earthquake on a Google map with a details panel, felt-shaking report markers and a
 * reports/share tab bar, and in two-pane layouts can instead show a set of quakes picked from the
 * list. A quake comes from fragment arguments, from a public ID in the arguments or activity
 * intent (fetched asynchronously), or from the list callbacks selectQuake and selectQuakes.
 * showQuake then redraws the map, fills the info panel and starts a felt-report fetch. Felt
 * reports are fetched per geohash level, kept as marker options in mFeltMarkersByGeoHash, and
 * their icons are kept in mFeltMapIconCache. Camera zoom changes re-pick the level and redraw from
 * cache or refetch, and both caches are emptied in onStop.
 */
package nz.org.minolin.quake.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.adapter.MapInfoWindowAdapter;
import nz.org.minolin.quake.domain.FeltReport;
import nz.org.minolin.quake.domain.FeltReportCollection;
import nz.org.minolin.quake.domain.Quake;
import nz.org.minolin.quake.network.MinoLinAPIClient;
import nz.org.minolin.quake.util.DialogUtil;
import nz.org.minolin.quake.util.NumberStringFormatUtil;
import nz.org.minolin.quake.util.SystemServiceUtil;

import androidx.core.content.ContextCompat;

public class QuakeDetailsFragment extends MapFragment implements QuakesListFragment.OnQuakesSelectListener {

    private static final String TAG = "QuakeDetailsFragment";
    /**
     * Summary row view IDs ordered by MMI starting at 3; setFeltReportMmiCount indexes this with
     * mmi - 3, so index 0 is MMI 3 and index 5 is MMI 8. It must stay index-matched with
     * allReportCountViewIds.
     */
    private static int[] allReportViewsIds = new int[]{R.id.report_summary_weak, R.id.report_summary_light,
            R.id.report_summary_moderate, R.id.report_summary_strong, R.id.report_summary_severe,
            R.id.report_summary_extreme};

    /**
     * Count text view IDs, one per row, at the same indexes as allReportViewsIds.
     */
    private static int[] allReportCountViewIds = new int[]{R.id.report_summary_count_weak, R.id.report_summary_count_light,
            R.id.report_summary_count_moderate, R.id.report_summary_count_strong, R.id.report_summary_count_severe,
            R.id.report_summary_count_extreme};

    /**
     * Argument and intent keys: EXTRA_IN__ITEM carries a serialized Quake, EXTRA_IN__PUBLIC_ID a
     * public ID string that triggers a fetch.
     */
    public static final String EXTRA_IN__ITEM = "nz.org.minolin.quake.EXTRA_IN__ITEM";
    public static final String EXTRA_IN__PUBLIC_ID = "nz.org.minolin.quake.EXTRA_IN__PUBLIC_ID";

    /**
     * Public ID used both to fetch the quake and to request its felt reports; taken from arguments
     * or intent, then overwritten by showQuake from the quake it shows.
     */
    private String mPublicId;
    private Quake mQuake;
    /**
     * True when the shown quake is outside NZ or has quality "deleted"; such a quake gets an empty
     * map, no felt reports and hidden map-key and report/share panels.
     */
    private boolean ghostQuake;
    /**
     * getGeoHash only yields 4, 5 or 6, so this stays in that range; its string form is the key
     * into mFeltMarkersByGeoHash and the first half of the icon cache key.
     */
    private int mGeohash = 5;                  // geohash level used for fetching and caching felt reports
    /**
     * Entries of [mmi, count] from the last non-empty felt report fetch; null until then, and its
     * null check gates the report-count rules in getGeoHash.
     */
    private List<int[]> mReportSummary;
    private int mTotalReports;
    /**
     * Quakes handed to selectQuakes before the map was ready, shown later by initUiForQuake;
     * selectQuake sets it back to null.
     */
    private List<Quake> mQuakesList;
    /**
     * Marker options per geohash level, keyed by the level as a string, so refreshFeltReports can
     * redraw a level without a new request.
     */
    private Map<String, List<MarkerOptions>> mFeltMarkersByGeoHash;
    private Marker mQuakeMarker;
    /**
     * Zoom at the last geohash check; the camera listener compares against it to decide when to
     * re-pick the level.
     */
    private float mCurrentZoom;
    /**
     * Set only at the end of onMapReady; selectQuakes uses it to choose between drawing quakes now
     * and parking them in mQuakesList.
     */
    private boolean mIsMapReady;
    private boolean mTwoPaneView;
    /**
     * Measured height of the intensity switch in two-pane mode, used as the info panel's top
     * margin so the two do not overlap; stays 0 otherwise.
     */
    private int mQuakesShakingSwitchHeight;
    /**
     * Felt report icons keyed as "<geohash>_<mm>", shared by every report with the same level and
     * MMI.
     */
    private final Map<String, BitmapDescriptor> mFeltMapIconCache = new ConcurrentHashMap<>();


    /**
     * Builds the quake marker from the inherited createQuakeMarker options plus the quake's own
     * icon resource, adds it to mGoogleMap and opens its info window; callers must have a non-null
     * map.
     */
    private Marker addQuakeMarker(Quake quake) {
        MarkerOptions markerOptions = createQuakeMarker(quake, true);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(quake.getIconResource()));
        Marker quakeMarker = mGoogleMap.addMarker(markerOptions);
        if (quakeMarker != null) {
            quakeMarker.showInfoWindow();
        }
        quakeMarker.setAlpha(0.9f);
        return quakeMarker;
    }


    /**
     * Only re-picks the level once zoom has moved more than 0.5 since the last check. Example:
     * last check at 6.2, camera at 6.6 gives 0.4 and nothing happens; at 6.8 it gives 0.6, the
     * level is re-checked with refresh and 6.8 becomes the new reference. Because the reference
     * only moves after a check, slow zooming accumulates until it crosses the threshold.
     */
    private void checkGeoHash() {
        if (Math.abs(mCurrentZoom - mGoogleMap.getCameraPosition().zoom) > 0.5) {
            checkGeoHash(true);
            mCurrentZoom = mGoogleMap.getCameraPosition().zoom;
        }
    }

    // Create the marker options for the specified felt report.
    private MarkerOptions createFeltReportMarker(FeltReport feltReport) {
        MarkerOptions markerOptions = new MarkerOptions();
        // Stronger shaking draws on top: an MMI 5 report gets z-index 50 and covers an MMI 3
        // report at 30.
        markerOptions.zIndex(feltReport.getMm() * 10);
        markerOptions.title("Reported Shaking");
        markerOptions.snippet(feltReport.getMarkerProperties());
        markerOptions.position(new LatLng(feltReport.getLatitude(), feltReport.getLongitude()));
        // The icon depends on mGeohash at creation time, which is why cached options are stored
        // per level.
        markerOptions.icon(getFeltReportMarkerIcon(feltReport, mGeohash));
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.alpha(SHAKING_ICON_OPACITY);
        return markerOptions;
    }

    /**
     * When offline no request is sent, so processQuakeRequestResult, and with it showQuake and
     * initMapButtons, does not run for this fetch.
     */
    private void fetchQuake() {
        if (SystemServiceUtil.isOnline(getContext())) {
            MinoLinAPIClient.getInstance().withPublicId(mPublicId).getQuakeAsync(new MinoLinAPIClient.OnQuakeFinishCallback() {
                @Override
                public void onFinish(List<Quake> quakes) {
                    processQuakeRequestResult(quakes);
                }
            });
        }
    }


    /**
     * Looks up cached options for a level and lazily creates the cache map. With create true a
     * missing entry becomes a new empty list that is not stored here; showFeltReportsOnMap stores
     * it later. With create false a missing entry returns null, which refreshFeltReports takes as
     * a signal to refetch.
     */
    private List<MarkerOptions> getFeltReportMarkers(int geohash, boolean create) {
        List<MarkerOptions> markerList = mFeltMarkersByGeoHash != null ? mFeltMarkersByGeoHash.get(Integer.toString(geohash)) : null;
        if (mFeltMarkersByGeoHash == null) {
            mFeltMarkersByGeoHash = new HashMap<>();
        }
        if (markerList == null && create) {
            markerList = new ArrayList<>();
        }
        return markerList;
    }

    /**
     * Function to decide geohash level according to quake intensity, total counts and map zoom
     */
    private int getGeoHash() {
        // Example: an MMI 7 quake with 3000 reports passes neither early rule; at zoom 5 it falls
        // through and stays at 5, with 6000 reports it drops to 4, and at zoom 10 it rises to 6.
        // Before the first fetch mReportSummary is null, so only intensity and zoom decide.
        if (mQuake != null) {

            // if quake intensity < 6, show every one
            if (mQuake.getIntensity().getMmi() < 6) {
                return 6;
            }
            // if quake intensity >= 6, but total count < 1000 , show every one too
            else if ((mReportSummary != null) && (mTotalReports < 1000)) {
                return 6;
            }
        }

        // otherwise choose the level by the current zoom, keeping the level until the map is ready
        if (mGoogleMap == null) {
            return mGeohash;
        }
        float zoom = mGoogleMap.getCameraPosition().zoom;

        if (zoom >= 9) {
            return 6;
        }
        else if (zoom >= 6) {
            return 5;
        }
        else if ((mReportSummary != null) && (mTotalReports > 5000)) {
            return 4;
        }
        return 5;
    }

    // Initialize the map buttons and the report / share tabs.
    private void initMapButtons() {

        // Single-pane hides the intensity switch; the map key layers show only in two-pane and the
        // report/share bar only in single-pane, and a ghost quake hides both.
        if (!mTwoPaneView) {
            mIntensitySelectView.setVisibility(View.GONE);
        }
        ((ViewGroup) mView.findViewById(R.id.map_key_layers)).setVisibility(ghostQuake || !mTwoPaneView ? View.GONE : View.VISIBLE);

        ((ViewGroup) mView.findViewById(R.id.report_share_view)).setVisibility(ghostQuake || mTwoPaneView ? View.GONE : View.VISIBLE);

        final ViewGroup reportsButton = (ViewGroup) mView.findViewById(R.id.tab_button_reports);
        final ViewGroup shareButton = (ViewGroup) mView.findViewById(R.id.tab_button_share);
        final View reportsSelectIndicator = mView.findViewById(R.id.tab_indicator_reports);

        // The reports tab highlights itself and opens the summary dialog; the dialog's close
        // button undoes the highlight.
        reportsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportsSelectIndicator.setVisibility(View.VISIBLE);
                reportsButton.setBackgroundColor(Color.WHITE);
                showFeltReportSummary();
            }
        });
        // The share tab opens the share chooser and removes the reports tab highlight.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareQuakeInfo();
                reportsSelectIndicator.setVisibility(View.INVISIBLE);
                reportsButton.setBackgroundColor(getResources().getColor(R.color.grey_1));
            }
        });
        final ViewGroup mapKeyButton = (ViewGroup) mView.findViewById(R.id.button_map_key);
        // Null-checked because this layout may not contain a map key button.
        if (mapKeyButton != null) {
            mapKeyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtil.showDialogForView(getActivity(), R.layout.quake_map_key);
                }
            });
        }
    }


    /**
     * Runs from onMapReady. Single-pane reads the arguments: a serialized quake is shown directly,
     * otherwise a public ID starts a fetch, otherwise an empty map is shown. Two-pane reads a
     * public ID from the activity intent instead.
     */
    private void initUiForQuake() {

        boolean fetchingQuake = false;

        if (!mTwoPaneView) {

            final Bundle extras = getArguments();
            if (extras != null) {
                final Quake quake = (Quake) extras.getSerializable(EXTRA_IN__ITEM);
                if (quake == null) {
                    mPublicId = extras.getString(EXTRA_IN__PUBLIC_ID);
                    if (mPublicId != null) {
                        // If we're passed a public ID then fetch the Quake
                        fetchingQuake = true;
                        fetchQuake();
                    } else {
                        // Otherwise quake is not found
                        showQuake(null);
                    }
                } else {
                    showQuake(quake);
                }
            } else {
                showQuake(null);
            }
        } else {

            if (getActivity().getIntent() != null) {
                mPublicId = getActivity().getIntent().getStringExtra(EXTRA_IN__PUBLIC_ID);

                if (mPublicId != null) {
                    // Removing the extra means a later onMapReady on the same activity does not
                    // fetch this quake again.
                    getActivity().getIntent().removeExtra(EXTRA_IN__PUBLIC_ID); // only use once
                    fetchingQuake = true;
                    fetchQuake();
                }
            }

            // otherwise show the quakes cached by selectQuakes before the map was ready
            if (!fetchingQuake && (mQuakesList != null)) {
                showQuakes(mQuakesList, true);
            }
        }

        // While a fetch is in flight, button setup waits for processQuakeRequestResult so that
        // ghostQuake is already known when visibility is set.
        if (!fetchingQuake) {
            initMapButtons();
        }
    }


    // Fetch the felt reports from the web service using an async API request.
    private void loadAndShowFeltReports() {
        // Requests reports at the current level as a string; when offline it still calls
        // processFeltReports with null so the loading indicator is turned off.
        if (SystemServiceUtil.isOnline(getContext())) {
            MinoLinAPIClient.getInstance().getFeltAsync(mPublicId, Integer.toString(mGeohash),
                    new MinoLinAPIClient.OnFeltFinishCallback() {
                        @Override
                        public void onFinish(FeltReportCollection feltReports) {
                            processFeltReports(feltReports);
                        }
                    });
        } else {
            processFeltReports(null);
        }
    }



    /**
     * A null collection means offline; the loading indicator and the test idling flag are cleared
     * in every case, matching what showFeltReports set.
     */
    private void processFeltReports(FeltReportCollection feltReports) {
        if (feltReports != null) {
            showFeltReportsOnMap(feltReports);
        }
        showLoadingProgress(false);
        //Testing purpose
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setIdling4Testing(false);
        }
    }


    private void processQuakeRequestResult(List<Quake> quakes) {

        // Only the first result is used; a null or empty list shows an empty map.
        Quake quake = quakes != null && quakes.size() > 0 ? quakes.get(0) : null;

        showQuake(quake);

        initMapButtons();
    }


    // Redisplay the felt report markers for the current geohash level, using cached markers when available.
    private void refreshFeltReports() {
        // Both branches call hideFeltReports first so markers from the old level are removed.
        // Cached options for the level are redrawn directly; otherwise a new fetch runs. Ghost or
        // absent quakes are skipped.
        if ((mQuake != null) && !ghostQuake) {
            List<MarkerOptions> markerList = getFeltReportMarkers(mGeohash, false);
            if (markerList != null) {
                hideFeltReports();
                showFeltMarkersOnMap(markerList);
            } else {
                hideFeltReports();
                showFeltReports();
            }
        }
    }


    // Show the row and count for the given MMI level in the summary view.
    public static void setFeltReportMmiCount(Dialog dialog, View view, int mmi, int count) {
        // Clamps MMI into the six rows: MMI 2 gives -1 and uses row 0, MMI 9 gives 6 and uses row
        // 5, MMI 5 gives row 2.
        int pos = mmi - 3;
        if (pos < 0) {
            pos = 0;
        }
        if (pos >= allReportViewsIds.length) {
            pos = allReportViewsIds.length - 1;
        }

        if (pos < allReportViewsIds.length) {

            ViewGroup parentView = null;
            TextView textView = null;
            // A dialog takes precedence over the view; with both null nothing changes.
            if (dialog != null) {
                parentView = (ViewGroup) dialog.findViewById(allReportViewsIds[pos]);
                textView = (TextView) dialog.findViewById(allReportCountViewIds[pos]);
            } else {
                if (view != null) {
                    parentView = (ViewGroup) view.findViewById(allReportViewsIds[pos]);
                    textView = (TextView) view.findViewById(allReportCountViewIds[pos]);
                }
            }
            if (parentView != null) {
                parentView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                // Overwrites the text, so two entries landing in the same row, for example MMI 1
                // and 2, show only the last count.
                textView.setText(Integer.toString(count));
            }
        }
    }


    /**
     * Called with true from selectQuake and false from selectQuakes. True hides the map key layers
     * and map key button, shows the report/share bar and hides the info button; false does the
     * opposite. A ghost quake hides all three panels either way.
     */
    private void setVisibilityforButtons(boolean viewAllQuakes) {

        ((ViewGroup) mView.findViewById(R.id.map_key_layers)).setVisibility(ghostQuake || viewAllQuakes ? View.GONE : View.VISIBLE);

        ((ViewGroup) mView.findViewById(R.id.report_share_view)).setVisibility(ghostQuake || !viewAllQuakes ? View.GONE : View.VISIBLE);

        ((ViewGroup) mView.findViewById(R.id.button_map_key)).setVisibility(ghostQuake || viewAllQuakes ? View.GONE : View.VISIBLE);

        showInfoButton(!viewAllQuakes);
    }


    private void shareQuakeInfo() {
        if (null != mQuake) {
            // Reads the "name", "link" and "caption" keys from the quake's share bundle; the text
            // becomes "name: [link]" and the caption serves as both title and subject.
            final Bundle quakeInfo = mQuake.getShareInfo();

            final Intent shareQuakeIntent = new Intent(Intent.ACTION_SEND);
            final String shortMessage = String.format("%s: [%s]", quakeInfo.getString("name"), quakeInfo.getString("link"));
            shareQuakeIntent.setType("text/plain");
            shareQuakeIntent.putExtra(Intent.EXTRA_TITLE, quakeInfo.getString("caption"));
            shareQuakeIntent.putExtra(Intent.EXTRA_TEXT, shortMessage);
            shareQuakeIntent.putExtra(Intent.EXTRA_SUBJECT, quakeInfo.getString("caption"));

            startActivity(Intent.createChooser(shareQuakeIntent, "Share to"));
        }
    }


    // Add the specified felt report markers to the map.
    private void showFeltMarkersOnMap(List<MarkerOptions> markerList) {
        // The quake's info window is closed so it does not cover the reports; each call adds new
        // markers from the options.
        if (mGoogleMap != null) {
            if (mQuakeMarker != null) {
                mQuakeMarker.hideInfoWindow();
            }
            for (MarkerOptions markerOptions : markerList) {
                mGoogleMap.addMarker(markerOptions);
            }
        }
    }

    // Show a dialog containing the current felt report area summary.
    private void showFeltReportSummary() {
        // Builds a summary dialog; each [mmi, count] entry shows its row and count, and the total
        // is their sum. Example: entries [3,10] and [5,4] fill the first row with 10, the third
        // with 4 and the total with 14. With no summary yet, rows and total keep their layout
        // defaults.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_round_corner);
        dialog.setContentView(R.layout.felt_report_summary);
        if (mReportSummary != null) {
            int total = 0;
            for (int[] entry : mReportSummary) {
                int mmi = entry[0];
                int count = entry[1];
                total += count;
                setFeltReportMmiCount(dialog, null, mmi, count);
            }

            ((TextView) dialog.findViewById(R.id.report_summary_count_total)).setText(Integer.toString(total));
        }
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear selection for button
                ViewGroup reportsButton = (ViewGroup) mView.findViewById(R.id.tab_button_reports);
                View reportsSelectIndicator = mView.findViewById(R.id.tab_indicator_reports);
                reportsSelectIndicator.setVisibility(View.INVISIBLE);
                reportsButton.setBackgroundColor(getResources().getColor(R.color.grey_1));

                dialog.dismiss();
            }
        });
        dialog.show();
    }


    // Add the specified felt reports as markers to the map.
    private void showFeltReportsOnMap(FeltReportCollection feltReportCollection) {
        // Only non-empty results are drawn; a zero total leaves the previous summary and cached
        // markers untouched.
        if ((mGoogleMap != null) && (feltReportCollection != null) &&
                (feltReportCollection.getTotal() > 0)) {

            if (mQuakeMarker != null) {
                mQuakeMarker.hideInfoWindow();
            }

            // These two values feed getGeoHash, so the next level choice can change after this
            // fetch.
            mReportSummary = feltReportCollection.getCountSummary();
            mTotalReports = feltReportCollection.getTotal();
            // The level's list is reused or created and emptied so options from an earlier fetch
            // at the same level are not kept.
            List<MarkerOptions> markerList = getFeltReportMarkers(mGeohash, true);
            if (!markerList.isEmpty()) {
                markerList.clear();
            }
            for (FeltReport feltReport : feltReportCollection.getFeltReports()) {
                MarkerOptions markerOptions = createFeltReportMarker(feltReport);
                markerList.add(markerOptions);
                mGoogleMap.addMarker(markerOptions);
            }
            mFeltMarkersByGeoHash.put(Integer.toString(mGeohash), markerList);
        }
    }


    /**
     * Only acts for a MainActivity in two-pane mode; the info text is added only when the button
     * is to be visible.
     */
    private void showInfoButton(boolean visible) {
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();

            if (mTwoPaneView) {
                mainActivity.showSecondActionBarTitle(null, false, visible);
                if (visible) {
                    DialogUtil.showInfoButton(getActivity(), getResources().getString(R.string.quakes_info_text));
                }
            }
        }
    }


    /**
     * Returns early until the view exists. In two-pane mode the visible intensity switch pushes
     * the panel down by its measured height; without a quake the panel is hidden.
     */
    private void showQuakeInfo() {

        if (null == mView) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) mView.findViewById(R.id.quake_info_view);
        if (null == viewGroup) {
            return;
        }

        if (mQuake != null) {
            if (mIntensitySelectView.getVisibility() == View.VISIBLE) {

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewGroup.getLayoutParams();
                layoutParams.setMargins(0, mQuakesShakingSwitchHeight, 0, 0);

                viewGroup.setLayoutParams(layoutParams);
            }

            viewGroup.setVisibility(View.VISIBLE);

            TextView magnitude = (TextView) viewGroup.findViewById(R.id.text_magnitude);
            TextView depth = (TextView) viewGroup.findViewById(R.id.text_depth);
            TextView intensity = (TextView) viewGroup.findViewById(R.id.text_intensity);
            TextView location = (TextView) viewGroup.findViewById(R.id.text_location);
            TextView time = (TextView) viewGroup.findViewById(R.id.text_time);
            TextView timestamp = (TextView) viewGroup.findViewById(R.id.text_timestamp);
            TextView timezone = (TextView) viewGroup.findViewById(R.id.text_timezone);
            TextView quality = (TextView) viewGroup.findViewById(R.id.text_quality);

            magnitude.setText(mQuake.getMagnitudeForUi());
            intensity.setText(mQuake.getShaking4UI());
            depth.setText(mQuake.getDepthForUi());
            location.setText(mQuake.getLocation());
            time.setText(mQuake.getDateForUi());
            timestamp.setText(mQuake.getTimestampForList());
            time.setIncludeFontPadding(true);
            timezone.setText(mQuake.getTimestampTimeZone());
            quality.setText(NumberStringFormatUtil.capitalizeFirstLetter(mQuake.getQuality()));
        } else {
            viewGroup.setVisibility(View.GONE);
        }
    }


    /**
     * Retrieves a felt report icon from the marker cache according to geo hash level and mmi value.  If not
     * cached, adds the icon to the marker cache for later use.
     * @param feltReport the feltReport from which the icon is required
     * @param geoHash geohash level at which an icon is required
     * @return Icon for felt reports.
     */
    protected BitmapDescriptor getFeltReportMarkerIcon(FeltReport feltReport, int geoHash) {
        // Example key: level 5 and MMI 4 give "5_4".
        String mapIconCacheKey = geoHash + "_" + feltReport.getMm();
        BitmapDescriptor icon = mFeltMapIconCache.get(mapIconCacheKey);
        if (icon == null) {

            // Below level 6 the resource bitmap is scaled to getIconSize(geoHash) pixels square,
            // without filtering; at level 6, or when the fragment is not at least CREATED and
            // getContext cannot be relied on, the unscaled resource is used.
            if (geoHash < 6 && getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.CREATED)) {
                int size = feltReport.getIconSize(geoHash);
                BitmapDrawable bd = (BitmapDrawable) ContextCompat.getDrawable(getContext(), feltReport.getIconResource());
                Bitmap bitmap = bd.getBitmap();
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);

                icon = BitmapDescriptorFactory.fromBitmap(scaledBitmap);
            } else {
                icon = BitmapDescriptorFactory.fromResource(feltReport.getIconResource());
            }

            mFeltMapIconCache.put(mapIconCacheKey, icon);
        }
        return icon;
    }


    /**
     * Clears the whole map, quake marker included, then re-adds the quake marker, so mQuake must
     * already be set.
     */
    public void hideFeltReports() {
        if (mGoogleMap != null) {
            clearMap();
            mQuakeMarker = addQuakeMarker(mQuake);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset before the view is built; the map counts as not ready until onMapReady finishes.
        mIsMapReady = false;
        mQuakesShakingSwitchHeight = 0;

        View view = createView(inflater, container, MAP_TYPE_QUAKES);

        if (mIntensitySelectView != null) {

            ViewGroup intensityListView = mIntensitySelectView.findViewById(R.id.intensity_filter_view);
            if(intensityListView != null) {
                intensityListView.setVisibility(View.GONE);
            }

            final Bundle args = getArguments();
            if (args != null) {
                mTwoPaneView = args.getBoolean(QuakesListFragment.IS_TWO_PANE_VIEW);

                // Show the switch for map of quakes / map of shaking only in two-pane mode
                if (mTwoPaneView) {
                    mIntensitySelectView.setVisibility(View.VISIBLE);

                    // reset the strings of the switch s
                    RadioButton switchRbQuakes = mIntensitySelectView.findViewById(R.id.switch_quakes_shaking_quakes);
                    if (switchRbQuakes != null) {
                        switchRbQuakes.setText("");
                    }
                    RadioButton switchRbShaking = mIntensitySelectView.findViewById(R.id.switch_quakes_shaking_shaking);
                    if (switchRbShaking != null) {
                        switchRbShaking.setText("");
                    }

                    // change options button color
                    RadioGroup segmentSwitch = mIntensitySelectView.findViewById(R.id.segment_select_view);
                    if (segmentSwitch != null) {
                        RadioButton listButton = mIntensitySelectView.findViewById(R.id.segment_select_left);
                        RadioButton mapButton = mIntensitySelectView.findViewById(R.id.segment_select_right);
                        listButton.setBackgroundColor(getResources().getColor(R.color.darkblue));
                        mapButton.setBackgroundColor(getResources().getColor(R.color.darkblue));
                    }

                    // measure the height of the switch
                    mIntensitySelectView.measure(0, 0);
                    mQuakesShakingSwitchHeight = mIntensitySelectView.getMeasuredHeight();

                }
            }
        }
        return view;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Setup runs only if mGoogleMap is non-null after the superclass handler. initUiForQuake
        // may already have moved the camera to zoom 7, so the zoom captured afterwards is the
        // starting reference for the threshold check.
        super.onMapReady(googleMap);
        if (mGoogleMap != null) {
            initUiForQuake();
            // custom info windows for the markers
            mGoogleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(getContext()));
            mGoogleMap.setOnMarkerClickListener(quakeShakingMarkerClickListener);

            mCurrentZoom = mGoogleMap.getCameraPosition().zoom;

            // Specify our own camera move listener so that we can respond to zoom changes.
            mGoogleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {
                    checkGeoHash();
                }
            });
            // Set last so quakes selected during setup are parked rather than drawn on a
            // half-initialised map.
            mIsMapReady = true;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();

            if (mTwoPaneView) {
                mainActivity.showSecondActionBarTitle(null, false, true);
            } else {
                // Single-pane gets a titled action bar with the up button; two-pane only shows the
                // second title bar.
                mainActivity.setupActionBar(getResources().getString(R.string.title_quake_details), !mTwoPaneView, false, false);
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Emptying both caches means markers are refetched and icons rebuilt on demand the next
        // time reports are shown.
        if (mFeltMarkersByGeoHash != null) {
            mFeltMarkersByGeoHash.clear();
        }
        mFeltMapIconCache.clear();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }


    // Show a specific quake in the two-pane map view
    // Method implemented form QuakesListFragment.OnQuakesSelectListener
    // Callback method from QuakesListFragment.OnQuakesSelectListener when vertical quake list item is selected.
    @Override
    public void selectQuake(Quake quake) {
        // Clear any cached set of quakes to make sure they aren't displayed again.
        mQuakesList = null;
        // Shows the chosen quake, then sets panel visibility for a single-quake view.
        showQuake(quake);
        setVisibilityforButtons(true);
    }


    // Show a set of quakes in the two-pane map view
    // Method implemented form QuakesListFragment.OnQuakesSelectListener
    // Callback method from QuakesListFragment.OnQuakesSelectListener when "All quakes" is selected.
    @Override
    public void selectQuakes(List<Quake> quakes) {

        // no single quake is selected, so clear the ghost quake state
        mQuake = null;
        // With no single quake chosen, the info panel hides and ghost-related panel hiding is
        // lifted.
        ghostQuake = false;

        showQuakeInfo();

        if (mIsMapReady) {
            showQuakes(quakes, true);
            // Clear any cached set of quakes to make sure they aren't displayed again.
            mQuakesList = null;
        } else {
            mQuakesList = quakes;
        }
        setVisibilityforButtons(false);
    }


    // Display a set of reports with a summary.
    public void showFeltReports() {

        // The level is re-picked without refresh because refresh would call refreshFeltReports and
        // come back here; the fetch then uses the updated level.
        checkGeoHash(false);
        showLoadingProgress(true);
        //Testing purpose
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setIdling4Testing(true);
        }

        // Fetch and add the markers to the map
        loadAndShowFeltReports();
    }


    // Display the specified quake and initiate display of felt reports.
    public void showQuake(Quake quake) {
        // Setting mQuake first matters because getGeoHash, hideFeltReports and showQuakeInfo all
        // read it.
        mQuake = quake;
        // Felt markers cached per level belong to the quake shown before.
        if (mFeltMarkersByGeoHash != null) {
            mFeltMarkersByGeoHash.clear();
        }

        ghostQuake = false;
        if (mQuake != null) {

            // Example: a quake with isInNZ false, or quality "deleted", is shown only as info plus
            // a notice dialog.
            ghostQuake = !mQuake.isInNZ() || "deleted".equals(mQuake.getQuality());

            mPublicId = quake.getPublicId();

            LatLng quakePos = new LatLng(quake.getLatitude(), quake.getLongitude());

            if (ghostQuake) {
                // show empty map
                showEmptyMap();
                showQuakeInfo();

                DialogUtil.showCustomDialog(getContext(), getString(R.string.ghost_quake),
                        null,
                        getString(R.string.ok),
                        null, null, null);

            } else {
                if (mGoogleMap != null) {

                    clearMap();
                    mQuakeMarker = addQuakeMarker(quake);

                    // Zoom 7 lies in the 6-to-9 band of getGeoHash, so felt reports use level 5
                    // unless the quake's intensity or report count selects 6.
                    com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(quakePos, 7);
                    mGoogleMap.moveCamera(cu);
                }

                // Finish update UI
                showQuakeInfo();

                // Runs even without a map; the fetched reports are then kept only as summary data
                // since showFeltReportsOnMap needs a map.
                showFeltReports();

            }
        } else {
            showEmptyMap();
        }
    }

    /**
     * With no map or an empty list it shows an empty map; without a view it draws nothing.
     */
    public void showQuakes(List<Quake> quakes, boolean zoom) {
        if ((mGoogleMap == null) || (quakes == null) || (quakes.size() <= 0)) {
            showEmptyMap();
            return;
        }
        // Zoom used for the overview of several quakes.
        float zoomLevel = 5;

        // Show an overall view of all the displayed quakes.
        if (mView != null) {

            clearMap();

            double totalLatitude = 0;
            double totalLongitude = 0;

            for (Quake quake : quakes) {
                // shift negative longitudes so the average works across 180 degrees
                if(quake.getLongitude() < 0) {
                    // Negative longitudes are shifted by 360 so quakes on both sides of 180
                    // average correctly: 179 and -179 become 179 and 181, averaging 180 rather
                    // than 0.
                    totalLongitude += 360 + quake.getLongitude();
                } else {
                    totalLongitude += quake.getLongitude();
                }
                totalLatitude += quake.getLatitude();

                addQuakeMarker(quake);
            }

            totalLatitude = totalLatitude / quakes.size();
            totalLongitude = totalLongitude / quakes.size();

            if (zoom) {

                com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(totalLatitude, totalLongitude), zoomLevel);
                mGoogleMap.moveCamera(cu);
            }
        }
    }


    /**
     * Stores the level only when it changes; refresh true, from camera moves, also redraws the
     * felt reports, while refresh false, from showFeltReports, leaves drawing to the fetch that
     * follows.
     */
    private void checkGeoHash(boolean refresh) {
        // Re-check the geohash level for the current state
        int newGeoHash = getGeoHash();
        if (newGeoHash != mGeohash) {
            mGeohash = newGeoHash;
            if (refresh) {
                refreshFeltReports();
            }
        }
    }
}
