package nz.org.minolin.quake.domain;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.proto.Haz_pb;

/**
 * Representation of either a highly localised felt report submitted by an individual
 * or a subscriber, 
 * or 
 * Ground shaking measured from instrumental data as peak ground acceleration or velocity.
  **/
public class ShakingReport {

    private static final String TAG = "ShakingReport";
    public static final int REPORT_TYPE_MEASURED = 0;   // a report from GNS instrumental data
    public static final int REPORT_TYPE_REPORTED = 1;   // a report from a users felt event report

    public static final int STRONG_SHAKING_PGA = 0;     // show strong shaking as PGA
    public static final int STRONG_SHAKING_PGV = 1;     // show strong shaking as PGV
    public static final int STRONG_SHAKING_MMI = 2;     // show strong shaking as equivalent MMI

    // conversions
    public static final double GRAVITY_CONSTANT = 9.81;

    // format properties string
    private final NumberFormat numberFormat4 = new DecimalFormat("#.####");
    private final NumberFormat numberFormat5 = new DecimalFormat("#.#####");

    // for type == REPORT_TYPE_REPORTED
    private int count;      // count of ShakingReport that map to this one
    private int[] allMMCounts = new int[FeltReportCollection.ALL_MMIS.length];

    private final int mmi;
    // for type == REPORT_TYPE_MEASURED
    private String station;
    private double pga_h, pga_v;    // m/s/s
    private double pgv_h, pgv_v;    // m/s

    private final double latitude, longitude;
    private final int reportType;

    /** Create a ShakingReport from a measured report */
    public ShakingReport(String station, int mmi, double latitude, double longitude,
                         double pga_h, double pga_v, double pgv_h, double pgv_v) {
        this.station = station;
        this.mmi = mmi;
        this.latitude = latitude;
        this.longitude = longitude;
        this.pga_h = pga_h;
        this.pga_v = pga_v;
        this.pgv_h = pgv_h;
        this.pgv_v = pgv_v;
        this.reportType = REPORT_TYPE_MEASURED;
    }

    /** Create a ShakingReport from a user report */
    public ShakingReport(int mmi, int count, double latitude, double longitude) {
        this.mmi = mmi;
        this.count = count;
        this.latitude = latitude;
        this.longitude = longitude;
        this.reportType = REPORT_TYPE_REPORTED;
    }

    /** Stores the count of reports for a specific mmi */
    private void addMMCount(int mmi, int count) {
        // Index is offset from the lowest intensity in FeltReportCollection.ALL_MMIS, so counts
        // for an intensity outside that range are dropped silently rather than throwing.
        int ndx = mmi - FeltReportCollection.ALL_MMIS[0];
        if (0 <= ndx && ndx < allMMCounts.length) {
            allMMCounts[ndx] = count;
        }
    }

    /** Returns a ShakingReport containing a count of all mmi's decreasing from the FeltReport mmi */
    public static ShakingReport fromFeltReport(FeltReport feltReport) {
        ShakingReport shakingReport = new ShakingReport(
                feltReport.getMm(), feltReport.getCount(),
                feltReport.getLatitude(), feltReport.getLongitude());
        // Walks down from the report's own intensity to zero; intensities below the first entry of
        // ALL_MMIS fall outside the array and are ignored by addMMCount.
        for (int thisMMI = feltReport.getMm(); thisMMI >= 0; thisMMI--) {
            int mmCount = feltReport.getMmReportsCount(thisMMI);
            shakingReport.addMMCount(thisMMI, mmCount);
        }
        return shakingReport;
    }

    public static ShakingReport fromProtoBuf(Haz_pb.StrongShaking ss) {
        return new ShakingReport(
                ss.getStation(),
                ss.getMmi(),
                ss.getLatitude(),
                ss.getLongitude(),
                ss.getPgaH(),
                ss.getPgaV(),
                ss.getPgvH(),
                ss.getPgvV());
    }

    /** Returns the count of reports at the given intensity. */
    private int getMmReportsCount(int mmi) {
        // Same offset as addMMCount; any intensity outside the stored range reads as zero reports.
        int ndx = mmi - FeltReportCollection.ALL_MMIS[0];
        if (0 <= ndx && ndx < allMMCounts.length) {
            return allMMCounts[ndx];
        }
        return 0;
    }

    public int getCount() {
        return count;
    }

    /** Returns the height of the marker icon for the given zoom level. */
    public int getIconSize(int zoom) {
        final int FIRST_SCALED_ZOOM = 6;
        final int FIRST_SIZE = 30;
        final int SIZE_CHANGE = 3;
        final int MMI_MIN = 2;
        final int MMI_MAX = 8;

        // Size grows by 3 per zoom step from zoom 6 and shrinks below it. Example: zoom 8, mmi 5
        // gives zChange 6 and size 30 + 2 * (5 + 6) = 52.
        int zChange = SIZE_CHANGE * (zoom - FIRST_SCALED_ZOOM);
        // clamp the mmi to the range MMI_MIN..MMI_MAX
        int mmi = this.mmi;
        if (mmi < MMI_MIN) {
            mmi = MMI_MIN;
        }
        if (mmi > MMI_MAX) {
            mmi = MMI_MAX;
        }
        // The clamp keeps mmi between 2 and 8, so at zoom 6 the size is always between 34 and 46.
        int iconSize = FIRST_SIZE + 2 * (mmi + zChange);
        return iconSize;
    }

    /** Returns icon R.drawable.xxx id. */
    public int getIconResource(int strongShakingType) {
        // Reported shaking always uses the felt report icon, whatever strongShakingType is passed.
        if (reportType == REPORT_TYPE_REPORTED) {
            return FeltReport.getReportedIconResource(mmi);
        } else {    // (report.getType() == ShakingReport.REPORT_TYPE_MEASURED)
            // strong shaking
            if (strongShakingType == ShakingReport.STRONG_SHAKING_PGV) {
                return getPgvImageResource();
            }
            if (strongShakingType == ShakingReport.STRONG_SHAKING_PGA) {
                return getPgaImageResource();
            }
        }
        // Strong Shaking, convert MMI to FeltReport icon type
        return FeltReport.getReportedIconResource(mmi);
    }


    public String getInfoProperties() {
        if (reportType == REPORT_TYPE_REPORTED) {
            String properties = "";
            int countMMs = 0;
            // Lists intensities from highest to lowest as "mm:count" joined by "|", e.g.
            // "5:3|4:12"; only counts above zero are listed.
            for (int mm = 10; mm >= 2; mm--) {
                int c = getMmReportsCount(mm);
                if (c > 0) {
                    if (countMMs > 0) {
                        properties += "|";
                    }
                    countMMs++;
                    properties += mm + ":" + c;
                }
            }
            // No intensity between 2 and 10 had any report, so the intensity text is shown with
            // its first letter capitalised.
            if (properties.length() == 0) {
                // Default - no mmi's - just show icon text
                String text = FeltReport.getIntensity(mmi);
                properties = Character.toString(text.charAt(0)).toUpperCase() + text.substring(1);
            }
            return properties;
        } else {
            // Measured values are shown as acceleration in g (divided by 9.81) and velocity in
            // cm/s, to five and four decimals. Example: pga_h 0.981 m/s/s prints as 0.1.
            return station + "|" + mmi + "|" +
                    numberFormat5.format(pga_h / GRAVITY_CONSTANT) + "|" +
                    numberFormat5.format(pga_v / GRAVITY_CONSTANT) + "|" +
                    numberFormat4.format(pgv_h * 100) + "|" +    // m/sec to cm/sec
                    numberFormat4.format(pgv_v * 100);     // m/sec to cm/sec
        }
    }

    /* Returns the InfoWindow title for the given report type. */
    public String getInfoWindowTitle() {
        return (reportType == REPORT_TYPE_REPORTED ? "Reported Shaking" : "Strong Shaking");
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * An arbitrary order value, used by the Google Maps API to display them from back to front.
     * In order to display the most intense reports in front of the less intense ones.
     **/
    public int getMarkerOrder(int strongShakingType) {
        // Scales differ per type so typical values land in a comparable range: PGV in m/s times
        // 10000, PGA in m/s/s times 100, MMI times 10.
        double mmOrder;
        if (strongShakingType == ShakingReport.STRONG_SHAKING_PGV) {
            double pgv = Math.max(pgv_h, pgv_v);
            mmOrder = pgv * 10000;
        } else if (strongShakingType == ShakingReport.STRONG_SHAKING_PGA) {
            double pga = Math.max(pga_h, pga_v);
            mmOrder = pga * 100;
        } else {
            mmOrder = mmi * 10;
        }
        // Values above 10000 are compressed by log1p so the cast to int stays small. Example:
        // 50000 becomes 10000 + ln(50001), about 10010.
        if (mmOrder > 10000) {
            mmOrder = 10000 + Math.log1p(mmOrder);
        }
        return (int) mmOrder;
    }

    public int getMmi() {
        return mmi;
    }

    /** pga values come in m/sec/sec convert to gravity */
    public int getPgaImageResource() {
        // Uses the larger of horizontal and vertical acceleration, converted to g. Thresholds are
        // strict, so exactly 0.5 g maps to pga0_2.
        double gravity = Math.max(pga_h, pga_v) / GRAVITY_CONSTANT;
        int resId =
                (gravity > 1.0) ? R.drawable.pga1 :
                        (gravity > 0.5) ? R.drawable.pga0_5 :
                                (gravity > 0.2) ? R.drawable.pga0_2 :
                                        (gravity > 0.1) ? R.drawable.pga0_1 :
                                                (gravity > 0.05) ? R.drawable.pga0_05 :
                                                        (gravity > 0.02) ? R.drawable.pga0_02 :
                                                                R.drawable.pga0;
        return resId;
    }

    /** pgv values come in m/sec convert to cm/sec */
    public int getPgvImageResource() {
        // Uses the larger of horizontal and vertical velocity in cm/s; strict thresholds mean
        // exactly 2 cm/s maps to pgv0_2.
        double cmPerSec = Math.max(pgv_h, pgv_v) * 100;
        int resId =
                (cmPerSec > 200) ? R.drawable.pgv200 :
                        (cmPerSec > 20) ? R.drawable.pgv20 :
                                (cmPerSec > 2) ? R.drawable.pgv2 :
                                        (cmPerSec > 0.2) ? R.drawable.pgv0_2 :
                                                (cmPerSec > 0.02) ? R.drawable.pgv0_02 :
                                                        (cmPerSec > 0.005) ? R.drawable.pgv0_005 :
                                                                R.drawable.pgv0;
        return resId;
    }

    public String getStation() {
        return station;
    }




}
