/*
 * Lets the user pick how strongly they felt a quake by paging through images, then submit that
 * value with the device location. The current page is tracked in mCurrentItemPosition, which
 * drives the title, the prev/next buttons and which value from felt_intensities is sent. Location
 * arrives asynchronously: onResume checks the location service and permission, then
 * LocationService calls lastLocationDetected to fill mLastLocation. submitReport sends nothing
 * until that field is set and reruns the permission check instead. Permission requests go through
 * a launcher registered in onCreateView, denials are handled by showRationale, and FeltReporter
 * reports the outcome through reportSubmitted or reportSubmissionFailed.
 */
package nz.org.minolin.quake.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.res.TypedArray;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import me.relex.circleindicator.CircleIndicator;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.adapter.FeltImageAdapter;
import nz.org.minolin.quake.location.LocationService;
import nz.org.minolin.quake.network.FeltReporter;
import nz.org.minolin.quake.network.MinoLinAPIClient;
import nz.org.minolin.quake.util.DialogUtil;
import nz.org.minolin.quake.util.NavigationUtil;
import nz.org.minolin.quake.util.SystemServiceUtil;

import androidx.activity.result.contract.ActivityResultContracts;

public class ReportFragment extends Fragment implements FeltReporter.FeltReportSubmissionCallback,
        LocationService.ActivityLocationCallback, LocationService.PermissionMessageCallback {
    private String[] intensityTitles;
    public static final String TAG = ReportFragment.class.getSimpleName();
    private ViewPager mPager;
    /**
     * Index of the page shown; it indexes both felt_intensity_titles and felt_intensities.
     */
    private int mCurrentItemPosition;
    /**
     * Null until LocationService reports a fix; submitReport depends on it.
     */
    protected Location mLastLocation;
    /**
     * Counts rationale snackbars shown. Zero selects the disclosure dialog in
     * checkLocationPermission and the rationale snackbar in showRationale; submitReport sets it
     * back to zero.
     */
    private int locationPermissionRequestCount;
    private ActivityResultLauncher<String> mLocationPermissionResultLauncher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report, container, false);
        init(view);
        // A denial from the system dialog goes to showRationale with permRequest true; a grant is
        // not handled here.
        mLocationPermissionResultLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                        new ActivityResultCallback<Boolean>() {
                            @Override
                            public void onActivityResult(Boolean isGranted) {
                                Log.i(TAG, "## 01 ActivityResultCallback location permission granted " + isGranted);
                                if (!isGranted) {
                                    showRationale(true, 0);
                                }
                            }
                        });


        return view;
    }

    private void init(final View view) {
        mCurrentItemPosition = 0;
        intensityTitles = this.getResources().getStringArray(R.array.felt_intensity_titles);
        // One drawable per pager page, handed to the adapter.
        TypedArray feltImages = getResources().obtainTypedArray(R.array.felt_images);
        this.mPager = (ViewPager) view.findViewById(R.id.pager);
        this.mPager.setAdapter(new FeltImageAdapter(this.getActivity(), feltImages));
        CircleIndicator indicator = (CircleIndicator) view.findViewById(R.id.indicator);
        indicator.setViewPager(this.mPager);
        ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Both swipes and prev/next taps end here, keeping the title, the buttons and
                // mCurrentItemPosition in step.
                setSelectedIntensity(position, view);
            }
        };
        this.mPager.addOnPageChangeListener(pageChangeListener);
        // Shows the first page's title and hides the prev button before any page change happens.
        setSelectedIntensity(mCurrentItemPosition, view);

        Button prevBtn = (Button) view.findViewById(R.id.button_prev);
        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons move one page from the tracked position, and the page listener then
                // updates that position; at either end the matching button is hidden.
                mPager.setCurrentItem(mCurrentItemPosition - 1);
            }
        });

        Button nextBtn = (Button) view.findViewById(R.id.button_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(mCurrentItemPosition + 1);
            }
        });

        Button sendReport = (Button) view.findViewById(R.id.submitReportButton);
        sendReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReport();
            }
        });
        DialogUtil.showInfoButton(getActivity(), this.getResources().getString(R.string.felt_report_info_message));
    }


    /**
     * Loads the page's HTML title into a WebView, hides prev on the first page and hides next on
     * the last; position must be a valid index into intensityTitles.
     */
    private void setSelectedIntensity(int position, View view) {
        mCurrentItemPosition = position;
        WebView titleWebView = (WebView) view.findViewById(R.id.textView);

        String titleHtml = intensityTitles[position];
        // adjust the web text size on Samsung devices running Android O and above
        if (SystemServiceUtil.isSamSungOAbove()) {
            int textSize = (int) getResources().getDimension(R.dimen.text_size_web_samsung);
            titleWebView.getSettings().setDefaultFontSize(textSize);
        }
        titleWebView.loadData(titleHtml, "text/html", "UTF-8");

        Button prevBtn = (Button) view.findViewById(R.id.button_prev);
        Button nextBtn = (Button) view.findViewById(R.id.button_next);
        prevBtn.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        // E.g. with 5 titles, page 0 hides prev and page 4 hides next.
        nextBtn.setVisibility(position == intensityTitles.length - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.getActivity() instanceof MainActivity) {
            ((MainActivity) this.getActivity()).setupActionBar(getResources().getString(R.string.title_report), false, true, false);
            NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_LEVEL1, R.id.nav_report);
        }
        // Runs on every resume, so coming back to this screen retries the location.
        checkLocationPermission();

    }


    /**
     * Has three outcomes. If the location service is off, it shows the location dialog. If
     * permission is missing, it asks for it: directly after a rationale was shown, otherwise after
     * a disclosure dialog whose No shows the denied-forever message. If permission is held, it
     * requests the last location, which arrives in lastLocationDetected or lastLocationNotFound.
     */
    private void checkLocationPermission() {
        boolean hasLocationServiceOn = LocationService.getInstance().isLocationServiceOn();
        // check if location service is ON
        if (!hasLocationServiceOn) {
            DialogUtil.showDialogForLocation(getActivity());
        } else {
            int levelPermission = LocationService.getInstance().checkPermissions(false);
            // checkPermissions returns a level, and any value above zero counts as granted.
            boolean hasLocationPermission = levelPermission > 0;
            if (!hasLocationPermission) {
                if (locationPermissionRequestCount > 0) {
                    LocationService.getInstance().requestPermissions(getActivity(), this, false);
                } else {
                    String permissionDeniedForEver = this.getActivity().getResources().getString(R.string.permission_denied_forever_explanation);
                    DialogUtil.showCustomDialog(this.getActivity(),
                            this.getActivity().getResources().getString(R.string.location_prominent_disclosure),
                            null,
                            getActivity().getString(R.string.yes),
                            getActivity().getString(R.string.no),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    LocationService.getInstance().requestPermissions(getActivity(), ReportFragment.this, false);
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showSnackbar(permissionDeniedForEver);
                                }
                            });
                }
            } else {

                // get actual location from latest fix
                LocationService.getInstance().getLastLocation(getActivity(), this);
            }
        }
    }

    @Override
    public void reportSubmitted() {
        Log.i(TAG, "Report submission successful.");
        showSnackbar("Report submission successful.");
        // The success popup follows the snackbar and appears only if the fragment is still
        // resumed.
        afterMessageSent();
    }

    @Override
    public void reportSubmissionFailed() {
        // Failure only shows a snackbar; there is no popup or retry.
        Log.i(TAG, "Report submission failed.");
        showSnackbar("Report submission failed.");
    }

    private void afterMessageSent() {
        // The submission result can arrive after the user has left, so the popup is skipped unless
        // the fragment is still resumed.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_round_corner);
            dialog.setContentView(R.layout.report_success_popup);
            View viewImpact = dialog.findViewById(R.id.btn_view_impact);
            viewImpact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Checked again because the state can change while the dialog is open.
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        ((MainActivity) getActivity()).showReportOnShaking();
                    }
                }
            });
            View close = dialog.findViewById(R.id.btn_close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    private void showSnackbar(String message) {
        // Only show if the lifecycle of the Fragment is at least created.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            // Anchored to the activity's content view; nothing shows if that view is not found.
            View rootView = getActivity().findViewById(android.R.id.content);
            if (rootView != null) {
                Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private void submitReport() {
        // Maps the page index to the value sent; e.g. page 2 sends felt_intensities[2], so that
        // array needs an entry for every pager page.
        int[] feltIntensityValues = getResources().getIntArray(R.array.felt_intensities);
        int intensity = feltIntensityValues[mCurrentItemPosition];
        String intensityStr = "Submitting estimate: " + intensity;
        if (mLastLocation != null) {
            // checkNetwork is given the offline message; the report is sent only when it returns
            // true.
            boolean hasNet = MinoLinAPIClient.checkNetwork(getContext(), getContext().getString(R.string.report_offline_dialog_message));
            if (hasNet) {
                Log.i(TAG, "Submitting felt report");
                FeltReporter.getInstance().submitFeltReport(intensity, mLastLocation, this);
            }
        } else {
            Log.w(TAG, "## No location provided - check permision");
            // Resetting the count sends checkLocationPermission down the disclosure-dialog path
            // when permission is missing.
            locationPermissionRequestCount = 0;
            checkLocationPermission();
        }
    }


    @Override
    public void lastLocationDetected(Location loc) {
        Log.i(TAG, "Last location detected: " + loc);
        mLastLocation = loc;
    }

    @Override
    public void lastLocationNotFound(Exception e) {
        // A callback arriving after the fragment is detached would have no context for getString,
        // so it is ignored.
        if (getContext() != null) {
            showSnackbar(getString(R.string.no_location_detected));
        }
    }

    @Override
    public void showRationale(boolean permRequest, int requestCode) {
        // permRequest false means permanent denial, so only the explanation is shown. With
        // permRequest true, a prior rationale leads to the denied message; the first time, an
        // indefinite snackbar offers OK to launch the system request, and the count is raised so
        // the next denial takes the other branch.
        if (!permRequest) {
            String deniedResponse = getText(R.string.permission_denied_forever_explanation).toString();
            showSnackbar(deniedResponse);

        } else {
            if (locationPermissionRequestCount > 0) {
                String deniedResponse = getText(R.string.permission_denied_explanation).toString();
                showSnackbar(deniedResponse);
            } else {

                showSnackbar(R.string.permission_rationale,
                        android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Request permission only when the lifecycle of the Fragment is at least created.
                                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                                    String permName = Manifest.permission.ACCESS_FINE_LOCATION;
                                    mLocationPermissionResultLauncher.launch(permName);
                                }
                            }
                        });
                locationPermissionRequestCount++;
            }
        }
    }

    /**
     * Snackbar stays until dismissed or its action is tapped; it is anchored to the activity's
     * content view.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId,
                              View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(
                getActivity().findViewById(android.R.id.content),
                getString(mainTextStringId),
                Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(getString(actionStringId), listener);
        snackbar.show();
    }


}
