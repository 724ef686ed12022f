/*
 * Maps magnitude filter choices Mag3 to Mag7 between three forms: a localized description held by
 * each constant, a tag matched against constant names ignoring case, and a short UI label matched
 * exactly. The descriptions are resolved through ResourceUtil when the enum class is first
 * initialized. Both lookups return null when nothing matches.
 */
package nz.org.minolin.quake.enums;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.util.ResourceUtil;

public enum Magnitude {

    Mag3(ResourceUtil.getString(R.string.magnitude_3_info)),
    Mag4(ResourceUtil.getString(R.string.magnitude_4_info)),
    Mag5(ResourceUtil.getString(R.string.magnitude_5_info)),
    Mag6(ResourceUtil.getString(R.string.magnitude_6_info)),
    Mag7(ResourceUtil.getString(R.string.magnitude_7_info));

    private final String info;

    Magnitude(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }

    /**
     * Example: "MAG5" and "mag5" both give Mag5, while "Mag8" gives null.
     */
    public static Magnitude fromUATag(String tag) {
        Magnitude uaTag = null;
        if (tag.equalsIgnoreCase(Mag3.name())) {
            uaTag = Mag3;
        } else if (tag.equalsIgnoreCase(Mag4.name())) {
            uaTag = Mag4;
        } else if (tag.equalsIgnoreCase(Mag5.name())) {
            uaTag = Mag5;
        } else if (tag.equalsIgnoreCase(Mag6.name())) {
            uaTag = Mag6;
        } else if (tag.equalsIgnoreCase(Mag7.name())) {
            uaTag = Mag7;
        }
        return uaTag;
    }

    /**
     * Compares against the short labels (magnitude_3 and so on) with case-sensitive equals, not
     * against the info descriptions.
     */
    public static Magnitude fromUiString(String value) {
        Magnitude magnitude = null;
        if (value.equals(ResourceUtil.getString(R.string.magnitude_3))) {
            magnitude = Mag3;
        } else if (value.equals(ResourceUtil.getString(R.string.magnitude_4))) {
            magnitude = Mag4;
        } else if (value.equals(ResourceUtil.getString(R.string.magnitude_5))) {
            magnitude = Mag5;
        } else if (value.equals(ResourceUtil.getString(R.string.magnitude_6))) {
            magnitude = Mag6;
        } else if (value.equals(ResourceUtil.getString(R.string.magnitude_7))) {
            magnitude = Mag7;
        }
        return magnitude;
    }
}
