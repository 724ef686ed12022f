/*
 * Shows volcanoes as markers on the map set up by the MapFragment superclass. The list comes from
 * the arguments, from a fetch in single-pane mode, or from VolcanoesFragment through the
 * OnVolcanoesSelectListener methods in two-pane mode. An optional volcano id limits the map to
 * that one volcano and centres the camera on it. onMapReady draws the markers only after the map
 * exists, and mIsMapReady tells selectVolcanoes whether it can redraw straight away. The list
 * button swaps back to VolcanoesFragment, and onResume records the map as the last view in this
 * section.
 */
package nz.org.minolin.quake.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.adapter.MapInfoWindowAdapter;
import nz.org.minolin.quake.domain.Volcano;
import nz.org.minolin.quake.network.MinoLinAPIClient;
import nz.org.minolin.quake.util.NavigationUtil;

public class VolcanoesMapFragment extends MapFragment implements View.OnClickListener, VolcanoesFragment.OnVolcanoesSelectListener {

    private final static String TAG = "VolcanoesMapFragment";

    private boolean mTwoPaneView;

    private List<Volcano> volcanoes;

    private String volcanoId;

    /**
     * Set to false on each view creation and to true at the end of onMapReady. Until then,
     * selectVolcanoes only stores its list and leaves the drawing to onMapReady.
     */
    private boolean mIsMapReady;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mIsMapReady = false;

        // The idling flag is cleared at the end of loadMarkers.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setIdling4Testing(true);
        }

        Bundle extras = getArguments();
        if (extras != null) {
            mTwoPaneView = extras.getBoolean(QuakesListFragment.IS_TWO_PANE_VIEW);
            List<Volcano> val = (List<Volcano>) extras.getSerializable(VolcanoesFragment.EXTRA_IN_VAL);
            if (val != null) {
                volcanoes = val;
            }

            // A null id means every volcano is shown.
            volcanoId = extras.getString(VolcanoesFragment.EXTRA_IN_VOLC_ID);
        }

        return createView(inflater, container, MAP_TYPE_VOLCANO);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        // The map button gets no listener in single-pane mode, because this fragment already shows
        // the map.
        View listButton = mView.findViewById(R.id.list_button);
        View mapButton = mView.findViewById(R.id.map_button);

        if (mTwoPaneView) {
            listButton.setVisibility(View.GONE);
            mapButton.setVisibility(View.GONE);
        } else {
            listButton.setOnClickListener(this);
        }

        clearMap();

        mGoogleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(getContext()));

        // In two-pane mode with no list, nothing is drawn until selectVolcanoes supplies one.
        if (volcanoes != null) {
            loadMarkers();
        } else {
            if (!mTwoPaneView) {
                loadVal();
            }
        }

        mIsMapReady = true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.list_button:
                Fragment fragment = Fragment.instantiate(getActivity(), VolcanoesFragment.class.getName());

                if (volcanoes != null) {
                    Bundle extras = new Bundle();
                    // The copy is passed back so the list fragment does not fetch again.
                    extras.putSerializable(VolcanoesFragment.EXTRA_IN_VAL, new ArrayList<Volcano>(volcanoes));

                    fragment.setArguments(extras);
                }

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, fragment, VolcanoesFragment.class.getName());
                fragmentTransaction.commit();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();

            if (mTwoPaneView) {
                mainActivity.showSecondActionBarTitle(null, false, false);
            } else {
                mainActivity.setupActionBar(getResources().getString(R.string.title_volcanoes), false, false, false);
            }

            // VolcanoesFragment.onResume reads this entry to reopen the map when the user returns
            // to the section.
            NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_VOLCANOES_LEVEL2, NavigationUtil.NAV_ITEM_VOLCANOES_MAP);
        }
    }

    /**
     * Works like the list fragment's fetch but does not set the idling flag itself; loadMarkers
     * clears it when the result arrives.
     */
    private void loadVal() {
        final Context context = getContext();
        if (!MinoLinAPIClient.checkNetwork(context, context.getString(R.string.quakes_list_refresh_offline_dialog_message))) {
            return;
        }

        MinoLinAPIClient.getInstance().getVolcanoAsync(new MinoLinAPIClient.OnVolcanoFinishCallback() {
            public void onFinish(List<Volcano> volcs) {
                volcanoes = volcs;
                if (volcanoes != null) {
                    Collections.sort(volcanoes);
                    loadMarkers();
                }
            }
        });
    }

    /**
     * With a null id and three volcanoes, all three get markers and the camera fits their bounds
     * with 200 px padding. With an id that matches one volcano, only that marker is added and the
     * camera zooms to 6 on it.
     */
    private void loadMarkers() {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        LatLng selectedLatLng = null;

        // Markers go into the bounds only when no single volcano is selected; the selected one
        // sets the camera directly, and an id that matches none centres on New Zealand.
        for (Volcano volcano : volcanoes) {
            if (volcanoId == null || volcano.getVolcanoId().equals(volcanoId)) {
                addMarker(volcano);

                // String.equals(null) is false, so with a null id every volcano goes into the
                // bounds. getVolcanoId must not return null, or this line throws.
                if (volcano.getVolcanoId().equals(volcanoId)) {
                    selectedLatLng = volcano.getLatLng();
                } else {
                    bounds.include(volcano.getLatLng());
                }
            }
        }

        if (selectedLatLng != null) {
            CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(selectedLatLng, 6.0f);
            mGoogleMap.moveCamera(cameraUpdate);
        } else if (volcanoId == null && volcanoes != null && volcanoes.size() > 0) {
            LatLngBounds latLngBounds = bounds.build();
            CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(latLngBounds, 200);
            mGoogleMap.moveCamera(cameraUpdate);
        } else {
            mGoogleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(NZ_CENTRE_COORDINATES, 6.0f));
        }

        if (getActivity() != null) {
            ((MainActivity) getActivity()).setIdling4Testing(false);
        }
    }

    private void addMarker(Volcano volcano) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.title("volcano");
        // The snippet needs a context, so it is added only while the fragment is at least CREATED.
        // If the fragment is destroyed before a fetch returns, its markers get no snippet.
        if (getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.CREATED)) {
            markerOptions.snippet(volcano.getMarkerProperties(getContext()));
        }
        markerOptions.position(volcano.getLatLng());
        // Anchoring at (0.5, 0.5) centres the icon on the volcano's position instead of hanging it
        // from the point.
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(volcano.getIcon()));

        mGoogleMap.addMarker(markerOptions);
    }

    @Override
    public void selectVolcanoes(List<Volcano> volcanoes) {
        this.volcanoes = volcanoes;
        volcanoId = null;

        if (mIsMapReady) {
            clearMap();
            loadMarkers();
        }
    }

    @Override
    public void selectVolcano(Volcano volcano) {
        volcanoId = volcano.getVolcanoId();

        clearMap();
        loadMarkers();
    }
}
