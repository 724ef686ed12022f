/*
 * Provides the list of predefined rule locations, loaded once from a string-array resource into a
 * lazily created singleton, together with static lookups against that list and a database check
 * for custom location names. encodeDefinedLocation needs an exact match and returns the name in
 * lower case with spaces as underscores. findDefinedLocation ignores case and returns the stored
 * spelling. Both return null when nothing matches.
 */
package nz.org.minolin.quake.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.org.minolin.quake.App;
import nz.org.minolin.quake.R;
import nz.org.minolin.quake.sqlite.AppDB;

public class LocationMap {

    private static LocationMap sInstance;
    private final List<String> mAllDefinedLocations = new ArrayList<>();

    public static LocationMap getSingleton() {
        synchronized (LocationMap.class) {
            if (sInstance == null)
                sInstance = new LocationMap();
            return sInstance;
        }
    }


    /**
     * The two removes drop the resource entries at positions 1 and 2, because the first removal
     * shifts the list left. The array needs at least three entries. Example: ["A","B","C","D"]
     * becomes ["A","D"].
     */
    public LocationMap() {
        mAllDefinedLocations.addAll(Arrays.asList(App.getInstance().getResources().getStringArray(R.array.new_rule_locations)));
        mAllDefinedLocations.remove(1);
        mAllDefinedLocations.remove(1);
    }

    /**
     * Returns the singleton's own list, so changes made by a caller are seen by every later
     * lookup.
     */
    public List<String> getAllDefinedLocations() {
        return mAllDefinedLocations;
    }


    /**
     * True when the database counts at least one rule location stored under this name.
     */
    public static boolean checkCustomLocationNameExists(String name) {
        long exists = AppDB.getSingleton().getNumRuleLocations4Name(name);
        return (exists > 0);
    }

    /**
     * Example: "Some Place" gives "some_place", but "some place" gives null, since the match is
     * case-sensitive.
     */
    public static String encodeDefinedLocation(String groupName) {
        for (String definedLocation : getSingleton().getAllDefinedLocations()) {
            if (definedLocation.equals(groupName))
                return definedLocation.toLowerCase().replace(" ", "_");
        }
        return null;
    }

    public static String findDefinedLocation(String groupName) {
        for (String definedLocation : getSingleton().getAllDefinedLocations()) {
            if (definedLocation.equalsIgnoreCase(groupName))
                return definedLocation;
        }
        return null;
    }
}
