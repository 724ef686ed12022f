/*
 * Lets the user build a notification rule in one of two modes: intensity plus location (method 0)
 * or magnitude plus depth (method 1). Values are picked from dropdown lists, shown as a bottom
 * sheet or, in the two-pane layout, as a dimmed popup. Each choice is stored as an index in
 * selectedValue, keyed by the select view id, against the string arrays in values;
 * initSelectionDropdownList fills both maps before any click can read them. On save,
 * createRuleFromUiOptions validates the choices and builds a Rule, which goes to the
 * RuleUpdateListener together with the rule being edited, and the fragment then pops itself off
 * the back stack. A "near my location" rule is saved only after location and permission checks,
 * when lastLocationDetected delivers a fix; a custom place comes back from CustomLocationActivity
 * through onActivityResult.
 */
package nz.org.minolin.quake.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.snackbar.Snackbar;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.activity.CustomLocationActivity;
import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.domain.Rule;
import nz.org.minolin.quake.domain.RuleLocation;
import nz.org.minolin.quake.domain.SearchPlace;
import nz.org.minolin.quake.enums.Depth;
import nz.org.minolin.quake.enums.Intensity;
import nz.org.minolin.quake.enums.Magnitude;
import nz.org.minolin.quake.location.LocationService;
import nz.org.minolin.quake.location.LocationUtil;
import nz.org.minolin.quake.util.DialogUtil;

import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;

/**
 * Fragment for creating, editing or deleting a notification rule.
 */

public class NotificationAddFragment extends Fragment
        implements View.OnClickListener, LocationService.ActivityLocationCallback,
        LocationService.PermissionMessageCallback, ActivityResultCallback<ActivityResult> {
    public static final String TAG = "NotificationAddFragment";
    /**
     * Position of the "near my location" entry in the location array; it is compared against the
     * stored selection index both when picking and when building the rule.
     */
    public static final int NEAR_MY_LOCATION_INDEX = 1;
    /**
     * Position of the custom entry in the location array; picking it launches
     * CustomLocationActivity, and an edited rule whose location ordinal equals it is restored as a
     * custom place.
     */
    public static final int CUSTOM_LOCATION_INDEX = 2;
    public static final int CUSTOM_LOCATION = 1001;
    /**
     * Evaluated once per instance. On API 29 and later, a near-my-location rule also needs the
     * background grant, and the permission messages switch to their background wording.
     */
    private final boolean isAndroid10 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    /**
     * Set by lastLocationDetected and read by createIntensityLocationRule when the
     * near-my-location entry is selected.
     */
    protected Location mLastLocation;
    /**
     * Chosen index for each select view id; -1 means nothing is chosen yet, and getSelectedValue
     * then returns null.
     */
    private final Map<Integer, Integer> selectedValue = new ConcurrentHashMap<>();
    /**
     * String array for each select view id; onClick treats a clicked view as a dropdown only when
     * its id is a key here.
     */
    private final Map<Integer, String[]> values = new ConcurrentHashMap<>();
    /**
     * Read from the arguments; it selects a popup instead of a bottom sheet, the darker switch
     * colours and the second action bar title.
     */
    private boolean mTwoPaneView;
    /**
     * Null when a new rule is created. When set, the delete button removes it, and it is passed to
     * the listener as the rule being replaced.
     */
    private Rule existingRule;
    private NotificationListFragment.RuleUpdateListener updateListener;
    /**
     * 0 for intensity/location, 1 for magnitude/depth; it doubles as the ViewFlipper child index
     * and picks which rule builder runs on save.
     */
    private int method;
    private View barIntensity;
    private View barMagnitude;
    private ViewFlipper viewFlipper;
    private TextView locationSelectView;
    // fetch current location dialog
    private ProgressDialog progressDialog;
    private ActivityResultLauncher<Intent> mSearchActivityResultLauncher;
    private ActivityResultLauncher<String> mLocationPermissionResultLauncher;
    /**
     * Cleared on every location pick, and set again either from the CustomLocationActivity result
     * or when an edited custom-location rule is restored.
     */
    private SearchPlace customPlace;
    /**
     * The activity's infoButton, reused here as the tick that saves the rule.
     */
    private ImageButton addButton;

    /**
     * Dims the whole parent by adding a black drawable to its overlay; dimAmount in 0..1 maps to
     * alpha, so 0.5f gives (int) 127.5 = 127. The bounds are taken from the parent's size at the
     * moment of the call.
     */
    public static void applyDim(@NonNull ViewGroup parent, float dimAmount) {
        Drawable dim = new ColorDrawable(Color.BLACK);
        dim.setBounds(0, 0, parent.getWidth(), parent.getHeight());
        dim.setAlpha((int) (255 * dimAmount));

        ViewGroupOverlay overlay = parent.getOverlay();
        overlay.add(dim);
    }

    /**
     * Removes every drawable in the overlay, not only the one that applyDim added.
     */
    public static void clearDim(@NonNull ViewGroup parent) {
        ViewGroupOverlay overlay = parent.getOverlay();
        overlay.clear();
    }

    /**
     * Called from the tick button when a near-my-location rule is saved. If device location is
     * off, only the location dialog is shown. Otherwise, with enough permission, it starts an
     * asynchronous last-location request whose callbacks finish the save; without it, it shows a
     * disclosure dialog whose yes answer asks LocationService for the permissions. Nothing happens
     * when the host is not MainActivity.
     */
    private void checkLocationPermission() {
        if (!LocationService.getInstance().isLocationServiceOn()) {
            DialogUtil.showDialogForLocation(getActivity());
        } else {
            // A permission level; as tested below, 1 or more means foreground access and 2 or more
            // means background access as well.
            int permissions = LocationService.getInstance().checkPermissions(isAndroid10);
            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                // foreground permission granted, and background permission too on Android 10+
                if (permissions >= 1 && (!isAndroid10 || permissions >= 2)) {
                    // This fragment is the callback, so the answer arrives in lastLocationDetected
                    // or lastLocationNotFound.
                    LocationService.getInstance().getLastLocation(activity, this);
                    // Kept in a field so that both location callbacks can dismiss it.
                    progressDialog = ProgressDialog.show(getContext(), "",
                            getString(R.string.fetching_location), true);
                } else {
                    // Read before the dialog opens so that the no listener can show it later as a
                    // snackbar.
                    String deny_message =
                            getActivity().getResources().getString(R.string.permission_denied_bg_explanation);
                    DialogUtil.showCustomDialog(activity,
                            activity.getResources().getString(R.string.bg_location_prominent_disclosure),
                            activity.getResources().getString(R.string.near_my_location),
                            activity.getString(R.string.yes), activity.getString(R.string.no),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Passing this fragment as the PermissionMessageCallback lets
                                    // LocationService call showRationale back.
                                    LocationService.getInstance().requestPermissions(activity,
                                            NotificationAddFragment.this, isAndroid10);
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showSnackbar(deny_message);
                                }
                            });
                }
            }
        }
    }

    /**
     * Validates intensity first, then location, so only the first missing choice is reported.
     * Custom selected without a place counts as no location. On error it shows an OK dialog and
     * returns null. Otherwise the stored location string depends on the selection: coordinates for
     * a custom place or the current fix, or a keyword built from the list label.
     */
    private Rule createIntensityLocationRule() {
        String errorMessage = null;

        String intenSelected = getSelectedValue(R.id.intensity_select);
        String location = getSelectedValue(R.id.location_select);

        if (intenSelected == null)
            errorMessage = getString(R.string.no_intensity);
        else if (location == null || (customPlace == null
                && selectedValue.get(R.id.location_select) == CUSTOM_LOCATION_INDEX))
            errorMessage = getString(R.string.no_location);

        if (errorMessage != null) { // validation error
            DialogUtil.showCustomDialog(getContext(), errorMessage, null,
                    getString(R.string.ok), null, null, null);
            return null;
        }

        Intensity intensity = Intensity.fromUiString(intenSelected);
        // At least 0 here, because a null location label would have failed validation above.
        int selection = selectedValue.get(R.id.location_select);

        //handle custom location
        String newLoc = null;
        // A custom selection without a chosen place was reported above.
        if (selection == CUSTOM_LOCATION_INDEX && customPlace != null) {
            // Longitude is passed before latitude; the place name then replaces the list label as
            // the rule's display text.
            newLoc = LocationUtil.encodeLocationCoordinates(customPlace.longitude, customPlace.latitude);
            location = customPlace.name;
        } else if (selection == NEAR_MY_LOCATION_INDEX) { //Near my location
            // mLastLocation is filled by lastLocationDetected, which is the only path the tick
            // button takes to save this choice; the display text stays as the list label.
            newLoc = LocationUtil.encodeLocationCoordinates(mLastLocation.getLongitude(),
                    mLastLocation.getLatitude());
        } else //fall back to key word
            newLoc = location.toLowerCase().replace(" ", "_");
        // The second argument is the encoded location and the third is the readable name.
        return new Rule(intensity, newLoc, location);

    }

    /**
     * Checks magnitude before depth, so only the first missing choice is reported; it shows an OK
     * dialog and returns null on error.
     */
    private Rule createMagDepthRule() {
        String errorMessage = null;
        String magSelected = getSelectedValue(R.id.magnitude_select);
        String depthSelected = getSelectedValue(R.id.depth_select);


        if (magSelected == null)
            errorMessage = getString(R.string.no_magnitude);
        else if (depthSelected == null)
            errorMessage = getString(R.string.no_depth);

        if (errorMessage != null) { // validation error
            DialogUtil.showCustomDialog(getContext(), errorMessage, null,
                    getString(R.string.ok), null, null, null);
            return null;
        }

        // The chosen list strings are mapped back to enum constants through their fromUiString
        // converters.
        Magnitude magnitude = Magnitude.fromUiString(magSelected);
        Depth depth = Depth.fromUiString(depthSelected);
        return new Rule(magnitude, depth);
    }

    /**
     * The label of a select layout is its first child. Null is returned when the layout is not a
     * ViewGroup or that child is not a TextView, and callers then leave the label unchanged.
     */
    private TextView getSelectTextView(final View selectLayout) {
        if (selectLayout instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) selectLayout;
            View textView = viewGroup.getChildAt(0);
            if (textView instanceof TextView)
                return (TextView) textView;
        }

        return null;
    }

    /**
     * Turns the stored index into the list string, or null for -1. The view id must already be a
     * key in both maps, which initSelectionDropdownList ensures.
     */
    private String getSelectedValue(int viewId) {
        if (selectedValue.get(viewId) >= 0)
            return values.get(viewId)[selectedValue.get(viewId)];

        return null;
    }

    /**
     * When creating, the delete button becomes a cancel that just pops the back stack. When
     * editing, it asks for confirmation and then sends the existing rule with a null new rule to
     * the listener. The tick button is set up last.
     */
    private void initAddDeletebuttons(final View view) {
        Button delete = (Button) view.findViewById(R.id.delete);
        if (existingRule == null) {
            delete.setText(R.string.rule_cancel);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        } else {
            // remove
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    DialogUtil.showCustomDialog(getContext(),
                            getString(R.string.confirm_delete_rule),
                            getString(R.string.delete_title),
                            getString(R.string.yes), getString(R.string.no),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (updateListener != null)
                                        updateListener.onUpdate(existingRule, null);
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            }, null);

                }
            });
        }

        // add
        addButton = (ImageButton) getActivity().findViewById(R.id.infoButton);
        addButton.setImageResource(R.drawable.tick);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an intensity rule "near my location" needs a fresh fix and permissions
                // before saving; every other choice can be saved at once.
                if (method == 0 && selectedValue.get(R.id.location_select) == NEAR_MY_LOCATION_INDEX) {
                    checkLocationPermission();
                } else
                    saveAndClose();
            }
        });
    }

    /**
     * Registers this fragment as the click handler for all four select layouts, loads their
     * arrays, and marks each as unselected. Then, for an edited rule, it restores the choices and
     * sets method from whichever pair the rule carries. If the rule carries neither pair, method
     * keeps its current value and nothing is preselected.
     */
    private void initSelectionDropdownList(final View view) {
        // select view
        Integer intensitySelect = R.id.intensity_select;
        View intensitySelectView = view.findViewById(R.id.intensity_select);
        intensitySelectView.setOnClickListener(this);

        Integer magnitudeSelect = R.id.magnitude_select;
        View magnitudeSelectView = view.findViewById(R.id.magnitude_select);
        magnitudeSelectView.setOnClickListener(this);

        Integer locationSelect = R.id.location_select;
        View locationSelectLayout = view.findViewById(R.id.location_select);
        locationSelectLayout.setOnClickListener(this);

        Integer depthSelect = R.id.depth_select;
        View depthSelectView = view.findViewById(R.id.depth_select);
        depthSelectView.setOnClickListener(this);

        // assign string array to views
        values.put(intensitySelect, getResources().getStringArray(R.array.new_rule_intensities));
        values.put(magnitudeSelect, getResources().getStringArray(R.array.new_rule_magnitudes));
        values.put(locationSelect, getResources().getStringArray(R.array.new_rule_locations));
        values.put(depthSelect, getResources().getStringArray(R.array.new_rule_depths));

        // nothing selected yet
        selectedValue.put(intensitySelect, -1);
        selectedValue.put(magnitudeSelect, -1);
        selectedValue.put(depthSelect, -1);
        selectedValue.put(locationSelect, -1);

        TextView intensitySelected = (TextView) view.findViewById(R.id.text_intensity_select);
        TextView magnitudeSelected = (TextView) view.findViewById(R.id.text_magnitude_select);
        TextView depthSelected = (TextView) view.findViewById(R.id.text_depth_select);
        locationSelectView = (TextView) view.findViewById(R.id.text_location_select);

        // init selected labels if having existing rule
        if (existingRule != null) {
            // An intensity with a location marks an intensity/location rule; otherwise the
            // magnitude/depth pair is tried.
            Intensity intensity = existingRule.getIntensity();
            RuleLocation ruleLoc = existingRule.getLocation();

            if (intensity != null && ruleLoc != null) {
                method = 0;
                int intensityIndex = intensity.ordinal() - 1; // first is none
                // The enum ordinal is used directly as the list index, so RuleLocation order must
                // match the location array, including the near and custom positions.
                int locLevelIndex = ruleLoc.ordinal();

                selectedValue.put(intensitySelect, intensityIndex);
                selectedValue.put(locationSelect, locLevelIndex);

                // E.g. an intensity with ordinal 3 selects index 2 and shows that entry as the
                // label.
                intensitySelected.setText(values.get(intensitySelect)[intensityIndex]);
                // create a new place it is a lat, lng
                if (locLevelIndex == CUSTOM_LOCATION_INDEX) {
                    // Rebuilding customPlace from the rule's coordinates lets the rule be saved
                    // again without reopening the map search.
                    locationSelectView.setText(existingRule.getUiSubtitle());
                    customPlace = new SearchPlace(existingRule.getRuleLocation().latLng().latitude,
                            existingRule.getRuleLocation().latLng().longitude, existingRule.getRuleLocation().getLocationName());
                } else
                    locationSelectView.setText(values.get(locationSelect)[locLevelIndex]);
            } else {
                // get existing magnitude/depth
                Magnitude magnitude = existingRule.getMagnitude();
                Depth depth = existingRule.getDepth();

                if (magnitude != null && depth != null) {
                    method = 1;
                    // The magnitude and depth ordinals are used directly as indexes, so the enum
                    // order must match the order of their arrays.
                    int magLevel = magnitude.ordinal();
                    int depLevel = depth.ordinal();

                    selectedValue.put(magnitudeSelect, magLevel);
                    selectedValue.put(depthSelect, depLevel);

                    magnitudeSelected.setText(values.get(magnitudeSelect)[magLevel]);
                    depthSelected.setText(values.get(depthSelect)[depLevel]);
                }
            }
        }
    }

    /**
     * Acts only on a denial, showing the foreground or, on Android 10 and later, the background
     * explanation. A grant does nothing here, so the save waits for another tap on the tick.
     */
    private void onLocationPermissionRequestResult(boolean isGranted) {
        if (!isGranted) {
            String deny_message =
                    getActivity().getResources().getString(R.string.permission_denied_explanation);
            if (isAndroid10) {
                deny_message =
                        getActivity().getResources().getString(R.string.permission_denied_bg_explanation);
            }
            showSnackbar(deny_message);
        }

    }

    /**
     * A null rule means a validation dialog is already showing, so the screen stays. Otherwise the
     * listener receives the old and new rule, and the back stack is popped only while the fragment
     * is resumed, because this can also run from a late location callback. In that case the rule
     * still reaches the listener but the screen stays open.
     */
    private void saveAndClose() {
        Rule returnRule = createRuleFromUiOptions();
        if (returnRule != null) {
            // update rule through activity

            if (updateListener != null)
                updateListener.onUpdate(existingRule, returnRule);

            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * For the location select, any pick clears customPlace first. The custom entry then launches
     * the search activity and leaves the label to onActivityResult; if no place comes back,
     * validation reports no location. Other selects update the label found by getSelectTextView.
     * The index is stored in every case, including custom.
     */
    private void selectDropdownItem(View view, int position) {
        int viewId = view.getId();
        if (viewId == R.id.location_select) {
            customPlace = null;
            if (position == CUSTOM_LOCATION_INDEX) {
                // open search map activity to get a custom location
                if (mSearchActivityResultLauncher != null) {
                    Intent intent = new Intent(getActivity(), CustomLocationActivity.class);
                    mSearchActivityResultLauncher.launch(intent);
                }
            } else if (position == NEAR_MY_LOCATION_INDEX) {
                // Uses the string resource rather than the list entry for this label.
                locationSelectView.setText(getString(R.string.near_my_location));
            } else {
                locationSelectView.setText(values.get(viewId)[position]);
            }
        } else {
            TextView selectedView = getSelectTextView(view);
            if (selectedView != null)
                selectedView.setText(values.get(viewId)[position]);
        }

        // set new position
        selectedValue.put(viewId, position);
    }

    /**
     * Used when LocationService reports that the permission cannot be asked for again. Settings
     * opens the system location source settings; cancel leaves this screen, but only while it is
     * resumed.
     */
    private void showPermissionRequestPopup() {
        View.OnClickListener positiveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                getActivity().startActivity(intent);
            }
        };

        View.OnClickListener negativeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        };
        String deny_message =
                getActivity().getResources().getString(R.string.permission_denied_forever_explanation2);
        DialogUtil.showCustomDialog(getContext(), deny_message,
                getString(R.string.permission_denied_title),
                getString(R.string.settings), getString(R.string.cancel),
                positiveListener, negativeListener);
    }

    /**
     * Anchored to the activity's content view; skipped when that view is missing.
     */
    private void showSnackbar(final String message) {
        View view = getActivity().findViewById(android.R.id.content);
        if (view != null)
            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * INVISIBLE keeps the layout space of the hidden bar. The flipper child index equals the
     * method, so child 0 must be the intensity/location page. Choices made in the other mode stay
     * in selectedValue, but only the current method's pair is read on save.
     */
    private void switchMethod(final int method) {
        barIntensity.setVisibility(method == 0 ? View.VISIBLE : View.INVISIBLE);
        barMagnitude.setVisibility(method == 1 ? View.VISIBLE : View.INVISIBLE);
        viewFlipper.setDisplayedChild(method);

        this.method = method;
    }

    /**
     * Any method value other than 0 builds a magnitude/depth rule.
     */
    public Rule createRuleFromUiOptions() {
        if (method == 0)
            return createIntensityLocationRule();
        else
            return createMagDepthRule();
    }

    /**
     * Continues a save that the tick button started: it stores the fix, closes the progress dialog
     * and saves at once.
     */
    @Override
    public void lastLocationDetected(Location location) {
        Log.i(TAG, "##Last location detected: " + location);
        mLastLocation = location;
        if (progressDialog != null)
            progressDialog.dismiss();
        saveAndClose();
    }

    /**
     * No rule is saved; the screen stays so the user can retry or pick another location.
     */
    @Override
    public void lastLocationNotFound(Exception exception) {
        if (progressDialog != null)
            progressDialog.dismiss();
        showSnackbar(getString(R.string.no_location_detected));
    }

    /**
     * Handles taps on the four select layouts, which are the only views registered here. It lists
     * the array for the tapped id and stores the tapped position through selectDropdownItem before
     * dismissing the list. Sizes come from the display, e.g. 1080x2340 gives a bottom sheet 780
     * tall, or a popup 648 wide and 780 tall.
     */
    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        //Is there a valid dropdown for this intensity, magnitude etc
        if (values.containsKey(viewId)) {
            // create a dialog for select options
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_new_rule, null);
            ArrayAdapter<String> listAdapter = new ArrayAdapter<>(getActivity(),
                    R.layout.simple_list_text, values.get(viewId));
            ListView listView = (ListView) dialogView.findViewById(R.id.rule_property_select_list);
            listView.setAdapter(listAdapter);

            PopupWindow popupWindow;
            com.google.android.material.bottomsheet.BottomSheetDialog bottomSheetDialog;

            // The single-pane layout uses a bottom sheet one third of the screen high.
            if (!mTwoPaneView) {
                bottomSheetDialog = new com.google.android.material.bottomsheet.BottomSheetDialog(getContext());
                bottomSheetDialog.setContentView(dialogView,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size.y / 3));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long l) {
                        selectDropdownItem(view, position);
                        bottomSheetDialog.dismiss();
                    }
                });

                bottomSheetDialog.show();
            } else {
                // The two-pane layout uses a popup at the bottom-right of the window, over a
                // half-dimmed root view.
                popupWindow = new PopupWindow(getActivity());
                dialogView.setBackgroundColor(Color.WHITE);
                popupWindow.setContentView(dialogView);
                // set height and width
                popupWindow.setHeight(size.y / 3);
                popupWindow.setWidth((int) (size.x * 0.6));
                popupWindow.setOutsideTouchable(true);
                // Focusable and outside-touchable let a tap outside or the back key dismiss the
                // popup, which the dismiss listener then undims.
                popupWindow.setFocusable(true);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long l) {
                        selectDropdownItem(view, position);
                        popupWindow.dismiss();
                    }
                });

                final ViewGroup rootView =
                        (ViewGroup) getActivity().getWindow().getDecorView().getRootView();

                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Runs on every dismissal, whether from an item pick or an outside tap, so
                        // the dim never outlives the popup.
                        clearDim(rootView);
                    }
                });

                popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
                // Applied after the popup is shown and cleared only by the dismiss listener above.
                applyDim(rootView, 0.5f);

            }
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Read before the init calls below, which depend on mTwoPaneView and existingRule.
        Bundle args = getArguments();
        if (args != null) {
            mTwoPaneView = args.getBoolean(QuakesListFragment.IS_TWO_PANE_VIEW);
            existingRule = (Rule) args.getSerializable("existing_rule");
        }

        // fragment view
        View view = inflater.inflate(R.layout.fragment_notification_add, null);
        viewFlipper = (ViewFlipper) view.findViewById(R.id.view_flipper);
        barIntensity = view.findViewById(R.id.intensity_bar);
        barMagnitude = view.findViewById(R.id.magnitude_bar);

        // Intensity Selection button
        final Button intensityButton = (Button) view.findViewById(R.id.intensity);
        intensityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMethod(0);
            }
        });
        // Magnitude Selection button
        final Button magnitudeButton = (Button) view.findViewById(R.id.magnitude);
        magnitudeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMethod(1);
            }
        });

        if (mTwoPaneView) {
            ViewGroup selectSwitch = (ViewGroup) view.findViewById(R.id.intensity_mag_switch);
            selectSwitch.setBackgroundColor(getResources().getColor(R.color.grey_1));
            intensityButton.setTextColor(getResources().getColor(R.color.text_dark));
            magnitudeButton.setTextColor(getResources().getColor(R.color.text_dark));
        }

        // This order matters: the dropdown init sets method from the edited rule, and switchMethod
        // then shows the matching page and bar.
        initSelectionDropdownList(view);
        initAddDeletebuttons(view);
        switchMethod(method);


        LocationService.getInstance().reset();

        // Results from CustomLocationActivity arrive in this fragment's onActivityResult.
        mSearchActivityResultLauncher = registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), this
        );

        // Launched from the rationale snackbar; the grant or denial goes to
        // onLocationPermissionRequestResult.
        mLocationPermissionResultLauncher = registerForActivityResult(new RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean isGranted) {
                        Log.i(NotificationAddFragment.TAG, "## 01 ActivityResultCallback location permission granted " + isGranted);
                        onLocationPermissionRequestResult(isGranted);
                    }
                });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar title comes from this fragment's tag; the two-pane layout uses the second
        // title bar instead.
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            if (mTwoPaneView)
                activity.showSecondActionBarTitle(getTag(), true, true);
            else
                activity.setupActionBar(getTag(), true, true, false);
        }

        // Shown again on every resume because the tick button belongs to the activity.
        if (addButton != null)
            addButton.setVisibility(View.VISIBLE);
    }

    /**
     * Without a listener, saves and deletes still close the screen, but no one receives the rule.
     */
    public void setRuleUpdateListener(final NotificationListFragment.RuleUpdateListener listener) {
        updateListener = listener;
    }

    /**
     * Called back by LocationService after a permission request. With requestAgain false, it
     * points the user to settings. Otherwise it shows an indefinite snackbar whose OK action asks
     * for fine location, or for background location once fine is granted on Android 10 and later.
     * The background wording is used when rationaleType is 2 or more on those versions.
     */
    @Override
    public void showRationale(boolean requestAgain, int rationaleType) {
        Log.i(TAG, "##showRationale:requestAgain  " + requestAgain + " rationalType " + rationaleType);
        if (!requestAgain) {
            Log.i(TAG, "## 01 showRationale: no requestAgain  ");
            showPermissionRequestPopup();
        } else {
            Log.i(TAG, "## 03 showRationale:requestAgain  ");

            String message = getString(R.string.permission_rationale);

            if (isAndroid10 && rationaleType >= 2) {
                message = getString(R.string.permission_rationale_background);
            }

            if (getActivity() instanceof MainActivity) {
                View view = getActivity().findViewById(android.R.id.content);
                // LENGTH_INDEFINITE keeps the rationale on screen until the user acts on it.
                Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(getString(android.R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
                        // On Android 10 and later the OK action asks for background location
                        // once fine location is granted.
                        if (isAndroid10 && LocationService.getInstance().checkPermissions(false) >= 1) {
                            permission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
                        }
                        // The answer arrives in the launcher callback registered in onCreateView.
                        mLocationPermissionResultLauncher.launch(permission);
                    }
                });
                snackbar.show();
            }
        }
    }

    /**
     * Receives the CustomLocationActivity result; the place is read from the "PLACE" extra. When
     * there is no data or no place, the label keeps its previous text and customPlace is left as
     * selectDropdownItem set it.
     */
    @Override
    public void onActivityResult(ActivityResult result) {
        Intent data = result.getData();
        if (data != null) {
            SearchPlace place = (SearchPlace) data.getSerializableExtra("PLACE");
            customPlace = place;
            if (customPlace != null) {
                // Shows the name with five-decimal coordinates, e.g. "Somewhere
                // (-41.28650,174.77620)".
                locationSelectView.setText(String.format("%s (%.5f,%.5f)", place.name, place.latitude, place.longitude));
            }
        }

    }
}
