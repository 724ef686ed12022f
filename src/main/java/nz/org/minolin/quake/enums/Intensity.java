/*
 * Represents shaking intensity levels and converts them between MMI numbers, tag names, display
 * text and colours. Each constant holds a localized description that is resolved when the enum is
 * initialized. getMmi and fromMmi map levels 2 to 8 in both directions, so fromMmi(getMmi(x))
 * returns x for every constant. fromText checks the Unnoticeable description itself and otherwise
 * trims a " and above" suffix before delegating to fromUATag, while fromUiString matches exact
 * descriptions.
 */
package nz.org.minolin.quake.enums;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.util.ResourceUtil;

public enum Intensity {

    Unnoticeable(ResourceUtil.getString(R.string.intensity_unnoticeable_info)),
    Weak(ResourceUtil.getString(R.string.intensity_weak_info)),
    Light(ResourceUtil.getString(R.string.intensity_light_info)),
    Moderate(ResourceUtil.getString(R.string.intensity_moderate_info)),
    Strong(ResourceUtil.getString(R.string.intensity_strong_info)),
    Severe(ResourceUtil.getString(R.string.intensity_severe_info)),
    Extreme(ResourceUtil.getString(R.string.intensity_extreme_info));

    private final String info;

    Intensity(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }

    /**
     * Resolves one colour resource per level. Unnoticeable falls through to the default branch and
     * gets the unnoticeable colour.
     */
    public int getIntensityColor() {
        int intensityColor;
        switch (this) {
            case Weak:
                intensityColor = ResourceUtil.getColor(R.color.weak);
                break;
            case Light:
                intensityColor = ResourceUtil.getColor(R.color.light);
                break;
            case Moderate:
                intensityColor = ResourceUtil.getColor(R.color.moderate);
                break;
            case Strong:
                intensityColor = ResourceUtil.getColor(R.color.strong);
                break;
            case Severe:
                intensityColor = ResourceUtil.getColor(R.color.severe);
                break;
            case Extreme:
                intensityColor = ResourceUtil.getColor(R.color.extreme);
                break;
            default:
                intensityColor = ResourceUtil.getColor(R.color.unnoticeable);
                break;
        }
        return intensityColor;
    }

    /**
     * Weak to Extreme map to 3 through 8, and Unnoticeable takes the default of 2.
     */
    public int getMmi() {
        int mmi;
        switch (this) {
            case Weak:
                mmi = 3;
                break;
            case Light:
                mmi = 4;
                break;
            case Moderate:
                mmi = 5;
                break;
            case Strong:
                mmi = 6;
                break;
            case Severe:
                mmi = 7;
                break;
            case Extreme:
                mmi = 8;
                break;
            default:
                mmi = 2;
                break;
        }
        return mmi;
    }

    /**
     * Values above 8 are clamped to Extreme. Anything else outside 3 to 8, including 2, 0 and
     * negatives, becomes Unnoticeable, so this never returns null. Example: 9 gives Extreme and 1
     * gives Unnoticeable.
     */
    public static Intensity fromMmi(int mmi) {
        Intensity intensity;
        if (mmi > 8) {
            intensity = Extreme;
        } else {
            switch (mmi) {
                case 3:
                    intensity = Weak;
                    break;
                case 4:
                    intensity = Light;
                    break;
                case 5:
                    intensity = Moderate;
                    break;
                case 6:
                    intensity = Strong;
                    break;
                case 7:
                    intensity = Severe;
                    break;
                case 8:
                    intensity = Extreme;
                    break;
                default:
                    intensity = Unnoticeable;
                    break;
            }
        }
        return intensity;
    }

    /**
     * Unnoticeable needs its own check because fromUATag has no branch for it. Example: "Strong
     * and above" becomes "Strong" and resolves to Strong. Text that matches nothing returns null.
     */
    public static Intensity fromText(String text) {
        Intensity intensity;

        if (text.equalsIgnoreCase(Unnoticeable.getInfo())) {
            intensity = Unnoticeable;
        } else {
            intensity = fromUATag(text.replace(" and above", ""));
        }
        return intensity;
    }

    /**
     * Matches constant names ignoring case. "unnoticeable" is not among the branches and yields
     * null, as does any other unknown tag.
     */
    public static Intensity fromUATag(String tag) {
        Intensity uaTag = null;
        if (tag.equalsIgnoreCase(Weak.name())) {
            uaTag = Weak;
        } else if (tag.equalsIgnoreCase(Light.name())) {
            uaTag = Light;
        } else if (tag.equalsIgnoreCase(Moderate.name())) {
            uaTag = Moderate;
        } else if (tag.equalsIgnoreCase(Strong.name())) {
            uaTag = Strong;
        } else if (tag.equalsIgnoreCase(Severe.name())) {
            uaTag = Severe;
        } else if (tag.equalsIgnoreCase(Extreme.name())) {
            uaTag = Extreme;
        }
        return uaTag;
    }

    /**
     * Uses exact, case-sensitive equality with the same description strings the constants hold, so
     * the info shown in the UI maps back to its constant.
     */
    public static Intensity fromUiString(String value) {
        Intensity intensity = null;
        if (value.equals(ResourceUtil.getString(R.string.intensity_unnoticeable_info))) {
            intensity = Unnoticeable;
        } else if (value.equals(ResourceUtil.getString(R.string.intensity_weak_info))) {
            intensity = Weak;
        } else if (value.equals(ResourceUtil.getString(R.string.intensity_light_info))) {
            intensity = Light;
        } else if (value.equals(ResourceUtil.getString(R.string.intensity_moderate_info))) {
            intensity = Moderate;
        } else if (value.equals(ResourceUtil.getString(R.string.intensity_strong_info))) {
            intensity = Strong;
        } else if (value.equals(ResourceUtil.getString(R.string.intensity_severe_info))) {
            intensity = Severe;
        } else if (value.equals(ResourceUtil.getString(R.string.intensity_extreme_info))) {
            intensity = Extreme;
        }
        return intensity;
    }
}
