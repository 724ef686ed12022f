package nz.org.minolin.quake.util;

public class NumberStringFormatUtil {
    public static String capitalizeFirstLetter(String original) {
        String ret = original;
        if (original != null && original.length() >= 1) {
            ret = original.substring(0, 1).toUpperCase() + original.substring(1);
        }
        return ret;
    }

}
