package nz.org.minolin.quake.location;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to parse the Google Place details in JSON format
 */
public class PlaceDetailsJSONParser {

  /**
   * Receives the JSONObject and returns a list
   */
  public List<HashMap<String, String>> parse(JSONObject jObject) {
    Double lat = 0.0;
    Double lng = 0.0;
    String formattedAddress = "";

    HashMap<String, String> place = new HashMap<String, String>();
    List<HashMap<String, String>> places = new ArrayList<HashMap<String, String>>();

    try {
      // Extracts latitude from the json data
      lat = jObject.getJSONObject("result").getJSONObject("geometry").getJSONObject("location").getDouble("lat");

      // Extracts longitude from the json data
      lng = jObject.getJSONObject("result").getJSONObject("geometry").getJSONObject("location").getDouble("lng");

      // Extracts formatted address
      formattedAddress = (String) jObject.getJSONObject("result").get("formatted_address");

    } catch (JSONException e) {
      Log.e("PlaceDetailsJSONParser", "parsing error " + e.getMessage());
      return places;
    } catch (Exception e) {
      Log.e("PlaceDetailsJSONParser", "parsing error " + e.getMessage());
      return places;
    }

    place.put("lat", Double.toString(lat));
    place.put("lng", Double.toString(lng));
    place.put("formatted_address", formattedAddress);

    places.add(place);

    return places;
  }
}
