/*
 * Lets the user pick a place on a map drawn only from custom tiles, either by long-pressing the
 * map or by choosing a result from SearchLocationActivity, and hands it back as a SearchPlace when
 * the Set button is pressed. The map loads asynchronously, so a marker chosen before onMapReady is
 * held in mPendingMarkerOptions and added once the map exists. Both ways of choosing end in
 * addMarker, which shows the coordinates and name and relabels the button from Cancel to Set. A
 * tap on the map clears the choice, and the button goes back to cancelling.
 */
package nz.org.minolin.quake.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.domain.SearchPlace;
import nz.org.minolin.quake.fragment.MapFragment;
import nz.org.minolin.quake.fragment.NotificationAddFragment;
import nz.org.minolin.quake.location.LocationUtil;
import nz.org.minolin.quake.util.SystemServiceUtil;

public class CustomLocationActivity extends androidx.appcompat.app.AppCompatActivity implements
        com.google.android.gms.maps.GoogleMap.OnMapLongClickListener, com.google.android.gms.maps.GoogleMap.OnMapClickListener, View.OnClickListener,
        View.OnFocusChangeListener , ActivityResultCallback<androidx.activity.result.ActivityResult> {
    private static final String TAG = "CustomLocationActivity";
    public static final int PLACE_SEARCH = 1;
    private static final int ZOOM_LEVEL_DETAIL = 10;
    private static final int ZOOM_LEVEL1 = 5;

    private com.google.android.gms.maps.GoogleMap googleMap;
    private Marker marker;

    private SearchView searchView;
    private TextView txtLocation;
    private TextView txtLatlng;
    private Button btnSet;
    // Marker options held back until the map is ready
    private MarkerOptions mPendingMarkerOptions;
    private androidx.activity.result.ActivityResultLauncher<Intent> mSearchActivityResultLauncher;

    /**
     * Keeps a single marker: any earlier one is removed first. Clearing the pending options before
     * the null check means a later choice made before the map is ready replaces an earlier one
     * instead of both being added.
     */
    private void addMarker(LatLng latLng, String tag) {
        if (marker != null) {
            marker.remove();
        }
        final MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title(tag);
        mPendingMarkerOptions = null;
        if(googleMap == null){
            Log.w(TAG, "## null googleMap" + googleMap);
            mPendingMarkerOptions = markerOptions;
        } else {
            addMarker(markerOptions);
        }
    }

    private void initGoogleMap() {

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
            @Override
            public void onMapReady(com.google.android.gms.maps.GoogleMap _googleMap) {
                googleMap = _googleMap;

                googleMap.getUiSettings().setRotateGesturesEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.setOnMapLongClickListener(CustomLocationActivity.this);
                googleMap.setOnMapClickListener(CustomLocationActivity.this);

                // No base map; only the custom tiles are shown
                googleMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NONE);

                int tileSize = getResources().getInteger(R.integer.minolin_custom_tile_size);
                TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
                tileOverlayOptions.tileProvider(new UrlTileProvider(tileSize, tileSize) {
                    private final String baseUrl = getResources().getString(R.string.minolin_custom_tile_url);
                    @Override
                    public URL getTileUrl(int x, int y, int z) {
                        try {
                            return new URL(
                                    baseUrl
                                            .replace("{z}", Integer.toString(z))
                                            .replace("{x}", Integer.toString(x))
                                            .replace("{y}", Integer.toString(y))
                            );
                        } catch (MalformedURLException e) {
                            Log.e(TAG, "error " + e);
                        }

                        return null;
                    }
                });
                tileOverlayOptions.zIndex(10.0F);
                googleMap.addTileOverlay(tileOverlayOptions);
                // Starts at zoom level 5 over MapFragment.NZ_CENTRE_COORDINATES.
                com.google.android.gms.maps.CameraUpdate cameraUpdate =
                        com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(MapFragment.NZ_CENTRE_COORDINATES, ZOOM_LEVEL1);
                googleMap.moveCamera(cameraUpdate);

                // Runs after the listeners and camera are set, so a choice made before the map
                // loaded appears on a fully set-up map.
                if(mPendingMarkerOptions != null){
                    addMarker(mPendingMarkerOptions);
                    mPendingMarkerOptions = null;
                }
            }
        });
    }
    private void launchSearch() {
        // The launcher is registered at the end of onCreate, so a focus or click event that comes
        // earlier returns here and does nothing.
        if(mSearchActivityResultLauncher == null){
            return;
        }
        Intent intent = new Intent(CustomLocationActivity.this, SearchLocationActivity.class);
        mSearchActivityResultLauncher.launch(intent);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        // Show the custom view
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        actionBar.setCustomView(R.layout.action_bar);
        View infoButton = actionBar.getCustomView().findViewById(R.id.infoButton);
        infoButton.setVisibility(View.GONE);
        TextView actionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
        actionBarTitle.setText(getString(R.string.custom_location_title));
        // The 40 end margin is applied only when the title's layout params are RelativeLayout or
        // LinearLayout params; params of any other type are left unchanged.
        ViewGroup.LayoutParams params = actionBarTitle.getLayoutParams();
        if(params instanceof RelativeLayout.LayoutParams){
            RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams)params;
            titleParams.setMarginEnd(40);
            actionBarTitle.setLayoutParams(titleParams);
        }else if(params instanceof LinearLayout.LayoutParams){
            LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams)params;
            titleParams.setMarginEnd(40);
            actionBarTitle.setLayoutParams(titleParams);
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.searchView){
            launchSearch();
        } else if(view.getId() == R.id.set) {
            // With no marker no result is set, so the caller gets the default cancelled result.
            // With a marker the SearchPlace goes under "PLACE", with
            // NotificationAddFragment.CUSTOM_LOCATION as the result code.
            if(marker != null){
                Intent returnIntent = new Intent();
                returnIntent.putExtra("PLACE", new SearchPlace(
                        marker.getPosition().latitude,
                        marker.getPosition().longitude,
                        marker.getTitle()
                ));
                setResult(NotificationAddFragment.CUSTOM_LOCATION, returnIntent);
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, so that the views are
        // inflated with it.
        if(SystemServiceUtil.isSamSungOAbove()){
            setTheme(R.style.AppThemeSamsung);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_location);

        searchView = findViewById(R.id.searchView);
        searchView.setOnQueryTextFocusChangeListener(this);
        searchView.setOnClickListener(this);
        txtLocation = findViewById(R.id.custom_location_name);
        txtLatlng = findViewById(R.id.custom_location_latlng);
        btnSet = findViewById(R.id.set);
        // The button starts as Cancel, because no place has been chosen yet.
        btnSet.setText(getString(R.string.cancel));
        btnSet.setOnClickListener(this);
        initGoogleMap();
        setupActionBar();
        mSearchActivityResultLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), CustomLocationActivity.this);

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Gaining focus on the search field opens the search screen, the same as clicking it.
        if(hasFocus){
            launchSearch();
        }
    }

    /**
     * Clearing the map removes the marker, so the button cancels again.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        // clear() removes the tile overlay along with the marker, since both were added to this
        // map.
        googleMap.clear();
        marker = null;
        txtLatlng.setVisibility(View.INVISIBLE);
        txtLocation.setVisibility(View.INVISIBLE);
        btnSet.setText(getString(R.string.cancel));
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // The title is the dropped-pin text followed by the rounded coordinates in brackets.
        String tag = getString(R.string.dropped_pin) + String.format(" (%s,%s)",
                LocationUtil.round(latLng.latitude),
                LocationUtil.round(latLng.longitude));
        addMarker(latLng, tag);
    }

    @Override
    public void onActivityResult(androidx.activity.result.ActivityResult result) {
        Intent data = result.getData();
        // Only a result that carries an Intent adds a marker; otherwise the current choice stays.
        // Clearing focus lets the next tap on the search field count as a new focus gain and open
        // the search again.
        if(data != null){
            searchView.clearFocus();
            SearchPlace place = (SearchPlace)data.getSerializableExtra("PLACE");
            LatLng latLng = new LatLng(place.latitude, place.longitude);
            addMarker(latLng, place.name);
        }
    }

    /**
     * Needs a non-null googleMap, so it is called only from the ready branch of addMarker(LatLng,
     * String) or from onMapReady. The label shows four decimals, so a latitude of -41.28646 reads
     * as -41.2865.
     */
    private void addMarker(MarkerOptions markerOptions) {
        marker = googleMap.addMarker(markerOptions);
        txtLatlng.setText(String.format("(%.4f,%.4f)", markerOptions.getPosition().latitude, markerOptions.getPosition().longitude));
        txtLocation.setText(markerOptions.getTitle());
        btnSet.setText(getString(R.string.set));
        txtLatlng.setVisibility(View.VISIBLE);
        txtLocation.setVisibility(View.VISIBLE);
    }
}
