/*
 * Lets the user type a place name and returns the chosen match to the caller. Each text change of
 * more than three characters runs doSearch, which restarts a loader against
 * PlaceProvider.SEARCH_URI. When the load finishes, searchResults and the list labels are filled
 * in the same order, so a tapped list position indexes straight into searchResults. onItemClick
 * returns that SearchPlace under the extra "PLACE" with result code
 * CustomLocationActivity.PLACE_SEARCH and closes the screen.
 */
package nz.org.minolin.quake.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.domain.SearchPlace;
import nz.org.minolin.quake.location.LocationUtil;
import nz.org.minolin.quake.location.PlaceProvider;
import nz.org.minolin.quake.util.SystemServiceUtil;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class SearchLocationActivity extends androidx.appcompat.app.AppCompatActivity implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {

	private static final String TAG = SearchLocationActivity.class.getSimpleName();
	private SearchView searchView;
	private ListView listResult;
	/**
	 * Holds the same rows, in the same order, as the list adapter; it is cleared and refilled on
	 * each finished load.
	 */
	private final List<SearchPlace> searchResults = new ArrayList<>();

	private ProgressBar progressBar;

	private void doSearch(final String queryStr) {
		// Restarting loader 0 drops any earlier load for that id, so only the latest query's
		// results reach onLoadFinished. The query text is passed as the only selection argument.
		LoaderManager.getInstance(this).restartLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {

					@Override
					public Loader<Cursor> onCreateLoader(int id, Bundle args) {
						progressBar.setVisibility(View.VISIBLE);
						return new CursorLoader(getBaseContext(),
									  PlaceProvider.SEARCH_URI,
									  null,
									  null,
									  new String[]{queryStr},
									  null);
					}

					@Override
					public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
						progressBar.setVisibility(View.GONE);
                        List<String> result = new ArrayList<>();
                        searchResults.clear();
                        String nzSuffix = getString(R.string.nz_locality_suffix);
						// Cursor column 0 is the name and columns 1 and 2 are latitude and
						// longitude as strings. A non-numeric value makes Double.parseDouble
						// throw.
						while (data.moveToNext()) {
							LatLng latLng = new LatLng(Double.parseDouble(data.getString(1)),
												    Double.parseDouble(data.getString(2)));

                            String name = data.getString(0);
                            // Strips the locality suffix only when the name ends with it, so other
                            // names keep their full text.
                            if(name.endsWith(nzSuffix)){
                                name = name.substring(0, name.length() - nzSuffix.length());
                            }

							// The label is the shortened name followed by the rounded coordinates
							// in parentheses; the SearchPlace keeps the unrounded values.
							String label = name + String.format(" (%s,%s)", LocationUtil.round(latLng.latitude), LocationUtil
								.round(latLng.longitude));
							searchResults.add(new SearchPlace(latLng.latitude, latLng.longitude, label));
                            result.add(label);
						}
                        // A new adapter is built on each load, so the list shows only the latest
                        // results.
                        ArrayAdapter<String> listViewAdapter = new ArrayAdapter<String>(
                                SearchLocationActivity.this.getBaseContext(),
                                android.R.layout.simple_list_item_1,
                                result);
                        listResult.setAdapter(listViewAdapter);
					}

					@Override
					public void onLoaderReset(Loader<Cursor> loader) {
						progressBar.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Uses the same custom action bar layout as the main screen but hides its info button. The
	 * title's end margin is set to 40 for RelativeLayout or LinearLayout parameters; other
	 * parameter types are left unchanged.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar);
		// Hide info button
		View buttonView = actionBar.getCustomView().findViewById(R.id.infoButton);
		buttonView.setVisibility(View.GONE);
		TextView toolbarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
		toolbarTitle.setText(getString(R.string.search_locality_title));
		ViewGroup.LayoutParams layoutParams = toolbarTitle.getLayoutParams();
		if (layoutParams instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams rLayoutParams = (RelativeLayout.LayoutParams) layoutParams;
			rLayoutParams.setMarginEnd(40);
			toolbarTitle.setLayoutParams(rLayoutParams);
		} else if (layoutParams instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) layoutParams;
			lParams.setMarginEnd(40);
			toolbarTitle.setLayoutParams(lParams);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Outside that check no theme is set here, so the activity keeps its declared theme.
		if(SystemServiceUtil.isSamSungOAbove()){
			setTheme(R.style.AppThemeSamsung);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_location);

		listResult = findViewById(R.id.search_result_list);
		listResult.setOnItemClickListener(this);
		searchView = findViewById(R.id.searchView);
		searchView.setOnQueryTextListener(this);
		searchView.setIconifiedByDefault(true);
		searchView.setFocusable(true);
		// The search box opens already expanded and takes focus, so typing can start at once.
		searchView.setIconified(false);
		searchView.requestFocusFromTouch();

		progressBar = findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		setupActionBar();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Relies on list positions matching searchResults, which onLoadFinished fills in the same
		// order as the adapter.
		SearchPlace place = searchResults.get(position);
		Intent result = new Intent();
		result.putExtra("PLACE", place);
		setResult(CustomLocationActivity.PLACE_SEARCH, result);
		finish();
	}

	@Override
	public boolean onQueryTextChange(String queryString) {
		// Only queries longer than three characters start a search: "Well" searches, while "Wel"
		// keeps the current results.
		if(queryString.length() > 3){
			doSearch(queryString);
		}
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting does nothing here; results come only from text changes.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Focus is requested again on each resume so the search box is ready for typing after
		// returning to the screen.
		searchView.requestFocusFromTouch();
	}
}
