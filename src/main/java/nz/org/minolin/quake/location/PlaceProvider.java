/*
 * Serves place lookups as a read-only ContentProvider backed by HTTP calls to a place-search web
 * service, whose base URL, region parameter and key come from string resources. query routes the
 * URI through the matcher to one of three builders. Search runs an autocomplete request and then a
 * details request per prediction; details fetches one place by reference; suggestions lists
 * predictions in search-suggestion columns. Each builder downloads text, parses it with org.json
 * and fills a MatrixCursor; failures are logged and give fewer or no rows rather than exceptions,
 * and every download blocks the calling thread.
 */
package nz.org.minolin.quake.location;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.util.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceProvider extends ContentProvider {
  private static final String TAG = "PlaceProvider";

  public static final String AUTHORITY =
          "nz.org.minolin.quake.location.PlaceProvider";

  public static final Uri SEARCH_URI = Uri.parse("content://" + AUTHORITY
          + "/search");

  private static final int SEARCH = 1;

  public static final Uri DETAILS_URI = Uri.parse("content://" + AUTHORITY
          + "/details");

  private static final int DETAILS = 3;

  private static final int SUGGESTIONS = 2;

  private static final String FIELD_DESCRIPTION = "description";
  private static final String FIELD_LAT = "lat";
  private static final String FIELD_LON = "lng";

  private static final UriMatcher mUriMatcher = buildUriMatcher();

  /**
   * URIs that match none of these paths return NO_MATCH, which query sends down the search branch.
   */
  private static UriMatcher buildUriMatcher() {
    final UriMatcher uriMatcher
            = new UriMatcher(UriMatcher.NO_MATCH);

    uriMatcher.addURI(AUTHORITY, "search", SEARCH);
    uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY,
            SUGGESTIONS);
    uriMatcher.addURI(AUTHORITY, "details", DETAILS);

    return uriMatcher;
  }

  /**
   * Writes are unsupported: delete and update report zero rows and insert returns null.
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {

    return null;
  }

  @Override
  public boolean onCreate() {

    return false;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
                    String[] selectionArgs) {
    return 0;
  }

  /**
   * Uses only the first argument as search text, so callers must pass at least one; a download
   * error leaves an empty string, which then fails JSON parsing in the caller.
   */
  private String getPlaces(String... placesName) {
    String data = "";
    String place_search_str = getPlacesUrl(placesName[0]);

    try {
      // Fetching the data from web service
      data = downloadUrl(place_search_str);
    } catch (Exception e) {
      Log.e(TAG, "getPlaces " + e.getMessage());
    }

    return data;
  }

  /**
   * Connects to the url and downloads the places text
   */
  private String downloadUrl(String strUrl) throws IOException {
    // Returns an empty string whenever connecting or reading fails, since every exception inside
    // the try is caught; only a failing close in finally can propagate as IOException.
    String data = "";
    InputStream iStream = null;
    HttpURLConnection urlConnection = null;
    try {
      URL url = new URL(strUrl);

      // Creating an http connection to communcate
      // with url
      urlConnection = (HttpURLConnection) url.openConnection();

      // Connecting
      urlConnection.connect();

      // Reading from url
      iStream = urlConnection.getInputStream();

      BufferedReader br = new BufferedReader(new InputStreamReader(iStream, StandardCharsets.UTF_8));

      StringBuffer sb = new StringBuffer();

      String line = "";
      // readLine drops line terminators, so the body is joined onto one line; JSON treats those
      // breaks as whitespace, so parsing is unaffected.
      while ((line = br.readLine()) != null) {
        sb.append(line);
      }

      data = sb.toString();

      br.close();
    } catch (Exception e) {
      Log.e(TAG, "Exception while downloading url" + e.toString());
    } finally {

      if (iStream != null) {
        iStream.close();
      }
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }

    return data;
  }

  /**
   * Return the url for google place search api
   */
  private String getPlacesUrl(String placesName) {
    String url = "";
    String key = "key=" + ResourceUtil.getString(R.string.google_place_search_api_key);

    String input = placesName;
    // If encoding fails, input keeps the bare place name without the input= prefix.
    try {
      input = "input=" + URLEncoder.encode(placesName, "utf-8");
    } catch (UnsupportedEncodingException e) {
      Log.e(TAG, "getPlacesUrl " + e.getMessage());
    }
    String country = ResourceUtil.getString(R.string.google_place_search_nz);
    String type = "types=geocode";
    String sensor = "sensor=false";
    // For the text Lower Hutt this gives input=Lower+Hutt, then the region resource value,
    // types=geocode, sensor=false and the key, all joined with &.
    String parameters = input + "&" + country + "&" + type + "&" + sensor + "&" + key;
    String output = "json";

    String url_server = ResourceUtil.getString(R.string.google_place_search_url);

    url = url_server + "/autocomplete/" + output + "?" + parameters;
    return url;
  }

  private String getPlaceDetails(String reference) {
    String data = "";
    String place_details_str = getPlaceDetailsUrl(reference);

    try {
      // Fetching the data from web service
      data = downloadUrl(place_details_str);
    } catch (IOException e) {
      Log.e(TAG, "getPlaceDetails " + e.getMessage());
    }

    return data;
  }

  /**
   * Builds base/details/json?reference=...&sensor=false&key=... from the same base URL and key
   * resources as the autocomplete URL.
   */
  private String getPlaceDetailsUrl(String reference) {
    // reference of place
    String reference_str = "reference=" + reference;

    String key = "key=" + ResourceUtil.getString(R.string.google_place_search_api_key);

    // Sensor disabled
    String sensor = "sensor=false";

    // Building the parameters to the web service
    String parameters = reference_str + "&" + sensor + "&" + key;

    // Output format
    String output = "json";

    String url_server = ResourceUtil.getString(R.string.google_place_search_url);

    return url_server + "/details/" + output + "?" + parameters;
  }

  /**
   * One autocomplete request plus one details request per prediction, so n predictions cost n+1
   * blocking downloads; each row pairs the prediction's description with its details' coordinates.
   */
  private Cursor querySearch(String... selectionArgs) {
    MatrixCursor cursor = new MatrixCursor(new String[]{
            "description", "lat", "lng" });

    String json = getPlaces(selectionArgs);

    JSONObject jObject;
    try {
      // An empty or malformed body throws JSONException here and the catch returns an empty
      // cursor; the same catch ends the loop early if a later prediction lacks reference or
      // description, keeping rows already added.
      jObject = new JSONObject(json);
      JSONArray jPlaces = jObject.getJSONArray("predictions");

      /** Taking each place, parses and adds to the cursor */
      for (int i = 0; i < jPlaces.length(); i++) {
        JSONObject jPlace = (JSONObject) jPlaces.get(i);
        String reference = jPlace.getString("reference");
        String description = jPlace.getString("description");
        String placeDetails = getPlaceDetails(reference);
        // A failed download gives an empty string; that result alone is skipped.
        if (placeDetails.isEmpty()) continue;

        PlaceDetailsJSONParser placeDetailsParser =  new PlaceDetailsJSONParser();

        // The parser returns one map on success and an empty list when location or
        // formatted_address is missing, so at most one row is added per prediction.
        List<HashMap<String, String>> placeList = placeDetailsParser.parse(new JSONObject(placeDetails));

        for(int z=0; z<placeList.size(); z++){
          HashMap<String, String> point = placeList.get(z);
          String lat = point.get("lat");
          String lng = point.get("lng");

          cursor.addRow(new String[] { description, lat, lng });
        }

      }
    } catch (JSONException e) {
      Log.e(TAG, "query error " + e.getMessage());
    }

    return cursor;
  }

  /**
   * Takes a place reference as first argument and returns at most one row, using formatted_address
   * as the description instead of prediction text.
   */
  private Cursor queryDetails(String... selectionArgs) {
    MatrixCursor cursor = new MatrixCursor(new String[]{
            "description", "lat", "lng" });

    String json = getPlaceDetails(selectionArgs[0]);

    PlaceDetailsJSONParser placeDetailsJSONParser =
            new PlaceDetailsJSONParser();

    List<HashMap<String, String>> placeDetails = null;

    try {
      placeDetails = placeDetailsJSONParser.parse(new JSONObject(json));

      for(int i=0; i<placeDetails.size(); i++){
        HashMap<String, String> point = placeDetails.get(i);
        String description = point.get("formatted_address");
        String lat = point.get("lat");
        String lng = point.get("lng");

        cursor.addRow(new String[] { description, lat, lng });
      }
    } catch (JSONException e) {
      Log.e(TAG, "query error " + e.getMessage());
    }

    return cursor;
  }

  /**
   * Fills the columns the search framework reads: row index as _ID, description as display text,
   * and reference as intent extra data, the same value queryDetails expects as its argument.
   */
  private Cursor querySuggestions(String... selectionArgs) {
    MatrixCursor cursor = new MatrixCursor(new String[]{
            BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA });

    String json = getPlaces(selectionArgs);

    PlaceJSONParser placeJsonParser = new PlaceJSONParser();

    List<HashMap<String, String>> jsonPlaces = null;
    try {
      // A prediction missing description, id or reference still yields a row, with null text and
      // reference, because getPlace then returns an empty map.
      jsonPlaces = placeJsonParser.parse(new JSONObject(json));

      for(int i=0; i<jsonPlaces.size(); i++){
        HashMap<String, String> point = jsonPlaces.get(i);
        cursor.addRow(new String[] { "" + i, point.get("description"),
                                     point.get("reference")});
      }
    } catch (JSONException e) {
      Log.e(TAG, "query error " + e.getMessage());
    }

    return cursor;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {

    Cursor cursor;
    switch (mUriMatcher.match(uri)) {
      case SEARCH:
        cursor = querySearch(selectionArgs);
        break;
      case DETAILS:
        cursor = queryDetails(selectionArgs);
        break;
      case SUGGESTIONS:
        cursor = querySuggestions(selectionArgs);
        break;
      default:
        cursor = querySearch(selectionArgs);
    }

    return cursor;
  }
}
