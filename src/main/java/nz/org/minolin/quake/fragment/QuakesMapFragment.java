/*
 * Shows earthquakes as map markers filtered by an intensity level, built on the MapFragment base
 * class, which supplies the map, view and marker helpers. Once the map is ready, initUiForQuake
 * reads the intensity passed in the arguments, wires the list tab, the shaking switch and the
 * intensity spinner, and fetches quakes. Each spinner choice goes through
 * setFilterSelectedIntensity into showQuakes, whose async result clears the map, adds one marker
 * per quake and may centre the camera. mSelectedIntensity is the shared filter state: null means
 * Weak, and its value is handed to the list fragment when switching tabs. onResume resets it when
 * the navigation history for this level is empty.
 */
package nz.org.minolin.quake.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.adapter.IntensitySpinnerAdapter;
import nz.org.minolin.quake.adapter.MapInfoWindowAdapter;
import nz.org.minolin.quake.domain.Quake;
import nz.org.minolin.quake.enums.Intensity;
import nz.org.minolin.quake.network.MinoLinAPIClient;
import nz.org.minolin.quake.util.DialogUtil;
import nz.org.minolin.quake.util.NavigationUtil;
import nz.org.minolin.quake.util.SystemServiceUtil;

public class QuakesMapFragment extends MapFragment {

    private static final String TAG = "QuakesMapFragment";
    /**
     * Intensity text chosen in the spinner or passed in the arguments; null stands for the default
     * Weak filter, as getSelectedQuakeFilter shows.
     */
    private String mSelectedIntensity;
    private IntensitySpinnerAdapter mFilterAdapter;
    private Spinner mSpinnerIntensity;
    /**
     * Argument key carrying the intensity text between this fragment and QuakesListFragment;
     * initUiForQuake only loads quakes when it is present.
     */
    public static final String EXTRA_IN__INTENSITY = "nz.org.minolin.quake.EXTRA_IN__INTENSITY";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Delegates view creation to the base class, passing the quakes map type.
        return createView(inflater, container, MAP_TYPE_QUAKES);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setupActionBar(getResources().getString(R.string.title_quakes), false, true, false);
            // history cleared for intensity filter
            Integer quakeNavIndex = NavigationUtil.getInstance().getNavHistory(NavigationUtil.NAV_POSITION_QUAKES_LEVEL2);
            // A null entry for the level-2 quake history means that history was cleared, so the
            // filter goes back to its default and this screen records itself as the level-2 item;
            // otherwise the current filter is kept.
            if (quakeNavIndex == null) {
                mSelectedIntensity = null;
                // The spinner and adapter exist only after initIntensityFilter has run, so before
                // that only the field is reset.
                if (mSpinnerIntensity != null && mFilterAdapter != null) {
                    mSpinnerIntensity.setSelection(mFilterAdapter.getPosition(mSelectedIntensity));
                    setFilterSelectedIntensity(mSelectedIntensity);
                }
                NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_QUAKES_LEVEL2, NavigationUtil.NAV_ITEM_QUAKES_MAP);
            }
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        //UI
        DialogUtil.showInfoButton(getActivity(), getResources().getString(R.string.quakes_info_text));
        // The quake UI needs the map; if the base class left mGoogleMap null, nothing is set up.
        if (mGoogleMap != null) {
            initUiForQuake();
        }
    }

    private void initUiForQuake() {
        Bundle args = getArguments();
        ViewGroup buttonMapKey = (ViewGroup) mView.findViewById(R.id.button_map_key);
        ViewGroup quakeInfoContainer = (ViewGroup) mView.findViewById(R.id.quake_info_view);
        ViewGroup reportShareContainer = (ViewGroup) mView.findViewById(R.id.report_share_view);
        ViewGroup mapKeyContainer = (ViewGroup) mView.findViewById(R.id.map_key_layers);
        // hide unrelated views
        mapKeyContainer.setVisibility(View.VISIBLE);
        quakeInfoContainer.setVisibility(View.GONE);
        reportShareContainer.setVisibility(View.GONE);
        // Quakes are fetched and the filter bar set up only when the arguments carry an intensity;
        // without one the map gets no markers and only the map-key button is wired.
        if (args != null) {
            String ifilter = args.getString(EXTRA_IN__INTENSITY);
            if (ifilter != null) {
                mSelectedIntensity = ifilter;
                this.initIntensityFilter();
                // Set before the fetch so markers added when the result arrives use this adapter
                // for their info windows.
                mGoogleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(this.getContext()));
                this.showQuakes(true);
            }
        }

        buttonMapKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMapKey();
            }
        });
    }

    /**
     * Styles the tab bar so the map tab looks selected (white button, crimson indicator) and the
     * list tab greyed, then wires the list tab, the shaking switch and the intensity spinner. Does
     * nothing when the base class has no intensity-select view.
     */
    private void initIntensityFilter() {
        if (mIntensitySelectView != null) {
            mIntensitySelectView.setVisibility(View.VISIBLE);
            View tabListButton = mIntensitySelectView.findViewById(R.id.tab_button_list);
            tabListButton.setBackgroundColor(getResources().getColor(R.color.grey_1));
            View map = mIntensitySelectView.findViewById(R.id.tab_button_map);
            map.setBackgroundColor(Color.WHITE);
            View indicatorList = mIntensitySelectView.findViewById(R.id.tab_indicator_list);
            View indicatorMap = mIntensitySelectView.findViewById(R.id.tab_indicator_map);
            indicatorList.setBackgroundColor(getResources().getColor(R.color.grey_1));
            indicatorMap.setBackgroundColor(getResources().getColor(R.color.crimson));
            tabListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showQuakesList();
                }
            });
            RadioGroup radioSwitchButton = (RadioGroup) mIntensitySelectView.findViewById(R.id.quakes_shaking_switch_view);
            radioSwitchButton.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Only the shaking option navigates away; checking the other option does
                    // nothing here.
                    if (checkedId == R.id.switch_quakes_shaking_shaking) {
                        showShaking();
                    }
                }
            });
            // The adapter is created once and reused, so getPosition and getIntensity keep working
            // against the same item list on later calls.
            if (mFilterAdapter == null) {
                mFilterAdapter = new IntensitySpinnerAdapter(getActivity(), true);
            }
            mSpinnerIntensity = (Spinner) mIntensitySelectView.findViewById(R.id.spinner_intensity_filter);
            mSpinnerIntensity.setAdapter(mFilterAdapter);

            // measure(0, 0) measures with unspecified constraints so sizes can be read before
            // layout; the drop-down then opens just below the spinner, one pixel up so it overlaps
            // the spinner's edge.
            mSpinnerIntensity.measure(0, 0);
            mSpinnerIntensity.setDropDownVerticalOffset(mSpinnerIntensity.getMeasuredHeight() - 1);
            View switchView = mIntensitySelectView.findViewById(R.id.tabs_quakes_map_switch);
            switchView.measure(0, 0);
            // The drop-down fills the screen width minus the map/list switch; e.g. a 1080 px
            // screen and a 300 px switch give 1080 - 300 - 1 = 779 px.
            int listWidth = QuakesListFragment.getScreenWidth(getActivity()) - switchView.getMeasuredWidth() - 1;
            mSpinnerIntensity.setDropDownWidth(listWidth);

            // Selects the row matching the current filter, so an intensity passed in the arguments
            // shows as chosen.
            mSpinnerIntensity.setSelection(mFilterAdapter.getPosition(mSelectedIntensity));
            mSpinnerIntensity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Each selection refetches quakes with the new filter and stores the row index
                    // in the intensity navigation history.
                    String intensity = mFilterAdapter.getIntensity(position);
                    if (position < mFilterAdapter.getCount()) {
                        setFilterSelectedIntensity(intensity);
                        NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_QUAKES_INTENSITY, position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Changing the filter always triggers a fresh fetch with the camera recentred.
     */
    public void setFilterSelectedIntensity(String aSelectedIntensity) {
        mSelectedIntensity = aSelectedIntensity;
        showQuakes(true);
    }


    private void showMapKey() {
        DialogUtil.showDialogForView(getActivity(), R.layout.quake_map_key);
    }


    private Marker addQuakeMarker(Quake quake) {
        MarkerOptions markerOptions = createQuakeMarker(quake, false);
        // The icon comes from the quake itself; createQuakeMarker in the base class supplies the
        // rest of the options.
        markerOptions.icon(BitmapDescriptorFactory.fromResource(quake.getIconResource()));

        Marker newMarker = mGoogleMap.addMarker(markerOptions);
        // Draws the marker slightly transparent.
        newMarker.setAlpha(0.90f);
        return newMarker;
    }


    /*
     * default filter is weak
     */
    public Intensity getSelectedQuakeFilter() {
        if (mSelectedIntensity != null) {
            return Intensity.fromText(mSelectedIntensity);
        } else {
            return Intensity.Weak;
        }
    }

    /**
     * Does nothing when offline, leaving the current markers in place. Otherwise it flags the
     * activity as busy for tests, shows progress and requests quakes for the current filter; the
     * callback finishes in processQuakeRequestResult, and toCentre decides whether the camera
     * moves.
     */
    public void showQuakes(boolean toCentre) {
        if (SystemServiceUtil.isOnline(getContext())) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setIdling4Testing(true);
            }
            showLoadingProgress(true);
            Intensity intensity = this.getSelectedQuakeFilter();
            MinoLinAPIClient.getInstance().withFilter(intensity)
                    .getQuakeAsync(new MinoLinAPIClient.OnQuakeFinishCallback() {
                        @Override
                        public void onFinish(List<Quake> quakeList) {
                            processQuakeRequestResult(quakeList, toCentre);
                        }
                    });
        }
    }

    /**
     * Draws the result first, then hides progress and clears the test idling flag, so tests resume
     * only after the markers are placed.
     */
    private void processQuakeRequestResult(List<Quake> quakeList, boolean centre) {
        this.showQuakes(quakeList, centre);
        showLoadingProgress(false);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setIdling4Testing(false);
        }
    }

    private void showQuakes(List<Quake> theQuakes, boolean centreMapOnQuakes) {
        // A null or empty list shows the empty map. A non-empty list that arrives after the view
        // is gone is ignored.
        if (mGoogleMap != null && theQuakes != null && theQuakes.size() > 0) {
            if (this.mView != null) {
                this.clearMap();
                double totalLongitude = 0;
                double totalLatitude = 0;
                for (Quake aQuake : theQuakes) {
                    // Negative longitudes are shifted into 0..360 before averaging, so quakes
                    // either side of the 180° meridian average near it rather than near 0°; e.g.
                    // 179 and -179 become 179 and 181, giving a mean of 180 instead of 0.
                    double lon = (aQuake.getLongitude() < 0) ? (360 + aQuake.getLongitude()) : aQuake.getLongitude();
                    totalLongitude = totalLongitude + lon;
                    totalLatitude += aQuake.getLatitude();
                    this.addQuakeMarker(aQuake);
                }
                if (centreMapOnQuakes) {
                    // Centres on the mean position at a fixed zoom of 5.
                    LatLng cameraCentre = new LatLng(totalLatitude / theQuakes.size(), totalLongitude / theQuakes.size());
                    CameraUpdate update = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(cameraCentre, 5f);
                    mGoogleMap.moveCamera(update);
                }
            }
        } else {
            this.showEmptyMap();
        }
    }

    private void showQuakesList() {
        // The list screen is given an intensity, so the default Weak name is filled in before
        // handing over.
        if (mSelectedIntensity == null) {
            mSelectedIntensity = Intensity.Weak.name();
        }
        Fragment fragment = Fragment.instantiate(getActivity(), QuakesListFragment.class.getName());
        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_IN__INTENSITY, mSelectedIntensity);
        fragment.setArguments(arguments);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Replaces this fragment without adding to the back stack, so Back does not return from
        // the list to the map; showShaking adds to the back stack instead.
        transaction.replace(R.id.frame_container, fragment, getResources().getString(R.string.title_quakes));
        transaction.commit();
    }

    private void showShaking() {
        Fragment fragment = Fragment.instantiate(getActivity(), ShakingFragment.class.getName());
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, fragment, ShakingFragment.class.getName());
        transaction.addToBackStack(null);
        transaction.commit();
    }


}
