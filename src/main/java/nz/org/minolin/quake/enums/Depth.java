/*
 * Maps depth filter choices between three string forms. Each constant carries a localized
 * description, fromUATag matches a tag against constant names ignoring case, and fromUiString
 * matches an exact UI label from resources. Both lookups return null when nothing matches. The
 * descriptions are resolved through ResourceUtil once, when the enum class is first initialized,
 * so resources must be reachable by then.
 */
package nz.org.minolin.quake.enums;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.util.ResourceUtil;

public enum Depth {

    Depth15(ResourceUtil.getString(R.string.depth_15_info)),
    Depth40(ResourceUtil.getString(R.string.depth_40_info)),
    Depth100(ResourceUtil.getString(R.string.depth_100_info)),
    Depth200(ResourceUtil.getString(R.string.depth_200_info)),
    Depth(ResourceUtil.getString(R.string.depth_any_info));

    private final String info;

    Depth(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }

    /**
     * Compares case-insensitively with each constant name, so "depth40" gives Depth40. An unknown
     * tag gives null, and a null tag throws NullPointerException.
     */
    public static Depth fromUATag(String tag) {
        Depth uaTag = null;
        if (tag.equalsIgnoreCase(Depth15.name())) {
            uaTag = Depth15;
        } else if (tag.equalsIgnoreCase(Depth40.name())) {
            uaTag = Depth40;
        } else if (tag.equalsIgnoreCase(Depth100.name())) {
            uaTag = Depth100;
        } else if (tag.equalsIgnoreCase(Depth200.name())) {
            uaTag = Depth200;
        } else if (tag.equalsIgnoreCase(Depth.name())) {
            uaTag = Depth;
        }
        return uaTag;
    }

    /**
     * Uses case-sensitive equals against the short label strings (depth_15 and so on), not against
     * the info descriptions held by the constants.
     */
    public static Depth fromUiString(String value) {
        Depth depth = null;
        if (value.equals(ResourceUtil.getString(R.string.depth_15))) {
            depth = Depth15;
        } else if (value.equals(ResourceUtil.getString(R.string.depth_40))) {
            depth = Depth40;
        } else if (value.equals(ResourceUtil.getString(R.string.depth_100))) {
            depth = Depth100;
        } else if (value.equals(ResourceUtil.getString(R.string.depth_200))) {
            depth = Depth200;
        } else if (value.equals(ResourceUtil.getString(R.string.depth_any))) {
            depth = Depth;
        }
        return depth;
    }
}
