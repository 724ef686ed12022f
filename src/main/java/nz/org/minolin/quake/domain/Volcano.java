/*
 * Represents one volcano: its id, display title, position and alert level, built directly or from
 * a Haz_pb.Volcano message. The level drives the icon drawable, the colour, the activity text and
 * the sort order. Any level outside 1 to 5 falls back to the level 0 resources. Volcanoes sort
 * with the highest level first, and ties are broken by title.
 */
package nz.org.minolin.quake.domain;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.proto.Haz_pb;

/**
 * Representation of a Volcano from the MinoLin VAB data feeds
 */
public class Volcano implements Serializable, Comparable {

    public static final long serialVersionUID = 2018081702L;

    private final String volcanoId;
    private final String volcanoTitle;
    private final Double latitude;
    private final Double longitude;
    private final Integer level;

    public Volcano(String volcanoId, String volcanoTitle, Double latitude, Double longitude, Integer level) {
        this.volcanoId = volcanoId;
        // Two feed titles are swapped for the names the app shows; any other title, null included,
        // is kept as given.
        if ("Taranaki/Egmont".equals(volcanoTitle)) {
            this.volcanoTitle = "Taranaki";
        } else if ("White Island".equals(volcanoTitle)) {
            this.volcanoTitle = "Whakaari/White Island";
        } else {
            this.volcanoTitle = volcanoTitle;
        }
        this.latitude = latitude;
        this.longitude = longitude;
        this.level = level;
    }

    /**
     * Static, so a colour can be found for a level without a Volcano instance; levels other than 1
     * to 5 map to val_0.
     */
    public static int getIconColor(int level, Context context) {
        int colorResource;
        switch (level) {
            case 1:
                colorResource = R.color.val_1;
                break;
            case 2:
                colorResource = R.color.val_2;
                break;
            case 3:
                colorResource = R.color.val_3;
                break;
            case 4:
                colorResource = R.color.val_4;
                break;
            case 5:
                colorResource = R.color.val_5;
                break;
            default:
                colorResource = R.color.val_0;
        }

        return context.getResources().getColor(colorResource);
    }

    private int getLevelActivity() {
        // Switching on the Integer level unboxes it, so a null level throws NullPointerException
        // here, as it also does in getIcon and compareTo.
        switch (level) {
            case 1:
                return R.string.val_activity_1;
            case 2:
                return R.string.val_activity_2;
            case 3:
                return R.string.val_activity_3;
            case 4:
                return R.string.val_activity_4;
            case 5:
                return R.string.val_activity_5;
        }
        return R.string.val_activity_0;
    }

    /** Used to sort the marker level lowest level last */
    @Override
    public int compareTo(Object another) {
        Volcano other = (Volcano) another;
        // Comparing intValue() values avoids Integer reference equality; equal levels fall back to
        // alphabetical order by title.
        if (level.intValue() == other.level.intValue()) {
            return volcanoTitle.compareTo(other.volcanoTitle);
        }
        // A higher level returns -1 so it sorts first; e.g. levels 3 and 1 give -1, which puts the
        // level 3 volcano ahead.
        return (level > other.level ? -1 : 1);
    }

    public int getIcon() {
        switch (level) {
            case 1:
                return R.drawable.val_1;
            case 2:
                return R.drawable.val_2;
            case 3:
                return R.drawable.val_3;
            case 4:
                return R.drawable.val_4;
            case 5:
                return R.drawable.val_5;
        }
        return R.drawable.val_0;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public Integer getLevel() {
        return level;
    }

    /**
     * Builds a pipe-separated string of the title, the level number and the localised activity
     * text for that level.
     */
    public String getMarkerProperties(Context context) {
        String text = getVolcanoTitle() + "|"
                + getLevel() + "|"
                + context.getResources().getString(getLevelActivity());
        return text;
    }

    public String getVolcanoId() {
        return volcanoId;
    }

    public String getVolcanoTitle() {
        return volcanoTitle;
    }


    public Volcano(Haz_pb.Volcano vab) {
        // The level is read from the val message nested inside the feed's volcano.
        this(vab.getVolcanoID(), vab.getTitle(), vab.getLatitude(), vab.getLongitude(), vab.getVal().getLevel());
    }



 }
