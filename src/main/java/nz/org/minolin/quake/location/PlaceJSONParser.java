package nz.org.minolin.quake.location;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to parse the Google Places in JSON format
 */
public class PlaceJSONParser {

  /**
   * Receives a JSONObject and returns a list of places with description, id and reference
   */
  public List<HashMap<String, String>> parse(JSONObject jObject) {

    JSONArray jPlaces = null;
    try {
      /** Retrieves all the elements in the 'predictions' array */
      jPlaces = jObject.getJSONArray("predictions");
    } catch (JSONException e) {
      Log.e("PlaceJSONParser", "parsing error " + e.getMessage());
    }
    /** Invoking getPlaces with the array of json object where each json object represent a place */
    return getPlaces(jPlaces);
  }


  /**
   * A place missing any field comes back as an empty map, because puts happen only after all three
   * reads succeed.
   */
  private HashMap<String, String> getPlace(JSONObject jPlace) {
    String reference = "";
    String _id = "";
    String description = "";
    HashMap<String, String> place = new HashMap<String, String>();

    try {
      // Extracts place description from the json data
      description = jPlace.getString("description");

      // Extracts place _id from the json data
      _id = jPlace.getString("id");

      // Extracts place reference from the json data
      reference = jPlace.getString("reference");


      place.put("description", description);
      place.put("_id", _id);
      place.put("reference", reference);
    } catch (JSONException e) {
      Log.e("PlaceJSONParser", "parsing error " + e.getMessage());
    }

    return place;
  }

  /**
   * Parses the given json array and returns a list of places
   */
  private List<HashMap<String, String>> getPlaces(JSONArray jPlaces) {
    int placesCount = jPlaces == null ? 0 : jPlaces.length();
    List<HashMap<String, String>> placesList = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> place = null;

    /** Taking each place, parses and adds to list object */
    for (int i = 0; i < placesCount; i++) {
      // A non-object entry is logged and skipped instead of ending the whole list.
      try {
        /** Call getPlace with place JSON object to parse the place */
        place = getPlace((JSONObject) jPlaces.get(i));
        placesList.add(place);
      } catch (JSONException e) {
        Log.e("PlaceJSONParser", "parsing error " + e.getMessage());
      }
    }

    return placesList;
  }
}
