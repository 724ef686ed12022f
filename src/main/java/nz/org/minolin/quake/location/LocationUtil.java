package nz.org.minolin.quake.location;

public class LocationUtil {

    /**
     * Builds a tag like 174.5e41.0s for longitude 174.4 and latitude -41.1: longitude first with e
     * or w, then latitude with n or s.
     */
    public static String encodeLocationCoordinates(Double longitude, Double latitude) {
        StringBuilder sb = new StringBuilder();
        sb.append(encodeLongitudeLatitude(longitude, "e", "w"));
        sb.append(encodeLongitudeLatitude(latitude, "n", "s"));
        return sb.toString();
    }

    /**
     * Encode longitude/latitude values into a simple encoded string for UA code tag
     *
     * @param coordinate longitude or latitude value
     * @param ptvLetter letter used for positive values
     * @param ngvLetter letter used for negative values
     * @return rounded absolute value followed by the letter
     */
    private static String encodeLongitudeLatitude(Double coordinate, String ptvLetter, String ngvLetter) {
        StringBuilder sb = new StringBuilder();
        String roundedVal;
        String letter;
        // The sign moves into the letter, so the number is always non-negative.
        if (coordinate < 0) {
            coordinate = coordinate * -1;
            letter = ngvLetter;
        } else {
            letter = ptvLetter;
        }
        roundedVal = round(coordinate);

        return sb.append(roundedVal).append(letter).toString();
    }

    /**
     * Cleaning up numbers for use by Minolin REST API services
     * @param lon longitude
     * @param lat latitude
     * @return icon map name
     */
    public static String quakeIconMapName(final float lon, final float lat){
        String lons = "E";
        String lats ="N";
        float tmpLon = lon;
        float tmpLat = lat;

        // Values over 180 are wrapped, so 190 becomes -170 and then 170W.
        if (tmpLon > 180) {
            tmpLon = tmpLon - 360;
        }

        if (tmpLon < 0) {
            tmpLon *= -1;
            lons = "W";
        }

        if (tmpLat < 0) {
            tmpLat *= -1;
            lats = "S";
        }

        // A longitude that rounds to 180 is always labelled E, so both sides of the antimeridian
        // name the same icon.
        if (Math.round(tmpLon) == 180) {
            lons = "E";
        }

        return String.format("%.0f%s%.0f%s",tmpLon,lons,tmpLat,lats);
    }

    /**
     * Rounds numbers to the nearest 0.5.
     *
     * @param d double
     * @return rounded string
     */
    public static String round(Double d) {
        String result = null;
        if (d != null) {
            // ends in .0, or .5
            double rounded = d.longValue();
            double remainder = (d - rounded);
            if (remainder != 0d) {
                double absValue = Math.abs(remainder);
                double newVal = (long) ((absValue * 2) + 0.5d);
                remainder = newVal * 0.5 * ((remainder / absValue));
                result = String.valueOf(rounded + remainder);
            } else {
                // Whole numbers still get a .0 suffix so the output matches the fractional case.
                result = d.longValue() + ".0";
            }
        }
        return result;
    }

}
