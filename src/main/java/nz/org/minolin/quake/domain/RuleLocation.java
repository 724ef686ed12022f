/*
 * Holds the location side of an intensity rule: its tag, its display name, and whether the tag
 * encodes coordinates, which is what both near-my-location and custom locations use. That flag and
 * a "(lon, lat)" alias are derived from the tag once, in the constructor. The static helpers turn
 * a coordinate tag into "lon, lat" text and then into a LatLng, and persistence goes through
 * AppDB.
 */
package nz.org.minolin.quake.domain;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import nz.org.minolin.quake.App;
import nz.org.minolin.quake.R;
import nz.org.minolin.quake.sqlite.AppDB;

public class RuleLocation implements Serializable {
	public static final String NEAR_MY_LOCATION = "Near my location";
	/**
	 * An optional lowercase prefix and "@", then a longitude with exactly one decimal digit ending
	 * in e or w, then a latitude the same way ending in n or s.
	 */
	public static final String REGEX_CUSTOM_LOCATION_TAG = "[a-z]*@*\\d*\\.\\d[ew]\\d*\\.\\d[ns]";
	private static final String TAG = "RuleLocation";
	/**
	 * Serial Version UID
	 */
	public static final long serialVersionUID = 2018081604L;
	private final String[] locationMap;
	private final String locationName;
	private String ruleTag;
	private String locationAlias;
	/**
	 * Set only in the constructor; a later setRuleTag does not recompute it or the alias.
	 */
	private boolean mIsNearOrCustomLocation;

	public RuleLocation(final String ruleTag, final String locationName) {
		// Loaded for each instance; ordinal() looks names up in this array.
		locationMap = App.getInstance().getResources().getStringArray(R.array.new_rule_locations);
		this.ruleTag = ruleTag;
		this.locationName = locationName;
		initNearOrCustomLocation();
	}

	public static void clearLocationsInDB() {
		AppDB.getSingleton().deleteRuleLocation(null);
	}

	private void initNearOrCustomLocation(){

		mIsNearOrCustomLocation = ruleTag.matches(REGEX_CUSTOM_LOCATION_TAG);
		if (mIsNearOrCustomLocation && !locationName.equalsIgnoreCase(NEAR_MY_LOCATION)) {
			locationAlias = tag2LocationAlias(ruleTag);
			locationAlias = "(" + locationAlias + ")";
		}
	}

	public String encode(){
		return getRuleTag();
	}

	public String getDisplayName() {
		return locationName;
	}

	public String getLocationName() {
		return locationName;
	}

	public String getRuleTag(){
		return ruleTag;
	}

	public boolean isCustomLocation() {
		return isNearOrCustomLocation() ? !isNearMyLocation() : false;
	}

	public boolean isNearMyLocation() {
		return locationName.equalsIgnoreCase(NEAR_MY_LOCATION);
	}

	public boolean isNearOrCustomLocation(){
		return mIsNearOrCustomLocation;
	}

	public LatLng latLng() {
		return tag2LocationLatLng(ruleTag);
	}

	public int ordinal() {
		for (int i = 0; i < locationMap.length; i++) {
			if (locationName.equals(locationMap[i])) {
				return i;
			}
		}
		// A name that is not in the array maps to 2 for a custom location and to 0 for anything
		// else.
		return isCustomLocation() ? 2 : 0;
	}

	public void saveCustomLocation() {
		if (isNearOrCustomLocation()) {
			AppDB.getSingleton().saveRuleLocation(this);
		}
	}

	public void setRuleTag(final String ruleTag) {
		this.ruleTag = ruleTag;
	}

	public static String tag2LocationAlias(String ruleTag) {
		int i = ruleTag.indexOf('@');
		// Strips the prefix only when "@" is neither first nor last; otherwise the tag is used as
		// it is.
		if (i > 0 && i < ruleTag.length()-1) {
			ruleTag = ruleTag.substring(i + 1);
		}

		// Removes n and s, then splits on e or w, so "174.7e41.2s" becomes ["174.7", "41.2"].
		String[] locations = ruleTag.replaceAll("[ns]", "").split("[ew]");

		// With fewer than two parts the tag is returned without conversion.
		if (locations.length > 1) {
			if (ruleTag.contains("w")) {
				// west longitude should be negative value
				locations[0] = "-" + locations[0];
			}

			if (ruleTag.contains("s")) {
				// south latitude should be negative value
				locations[1] = "-" + locations[1];
			}

			ruleTag = locations[0] + ", " + locations[1];
		}

		return ruleTag;
	}

	/**
	 * Convert location rule's value string to LatLng object
	 * Call this only the Rule is a custom location
	 *
	 * @param ruleTag the rule tag
	 * @return the position, or null if the tag can't be parsed
	 */
	public static LatLng tag2LocationLatLng(String ruleTag) {
		String locationAlias = tag2LocationAlias(ruleTag);
		String[] locations = locationAlias.split(",");
		// The alias puts longitude first, so index 1 is the latitude; for "174.7, -41.2" the
		// result is LatLng(-41.2, 174.7).
		if (locations.length == 2) {
			try {
				Double latitude = Double.parseDouble(locations[1].trim());
				Double longitude = Double.parseDouble(locations[0].trim());
				return new LatLng(latitude, longitude);
			} catch (NumberFormatException e) {
				Log.e(TAG, "error "+e );
			}
		}
		return null;
	}
}
