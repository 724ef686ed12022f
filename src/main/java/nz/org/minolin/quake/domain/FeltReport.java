/*
 * Holds one felt-shaking map point decoded from protobuf: its position, a report count, an
 * intensity value mm, and report counts for each MMI level from 2 to 10. The per-level counts live
 * in allMMCounts at index MMI minus ALL_MMIS[0]. fromProtoBuf fills them, and getMmReportsCount
 * reads them for getCountSummary and getMarkerProperties, which list levels from strongest to
 * weakest. mm alone drives the icon, the icon size and the intensity text.
 */
package nz.org.minolin.quake.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nz.org.minolin.quake.App;
import nz.org.minolin.quake.R;
import nz.org.minolin.quake.proto.Haz_pb;

public class FeltReport {
    private final Double longitude;
    private final Double latitude;
    private int count;
    private int mm;
    private List<int[]> summary;
    /**
     * Sized from ALL_MMIS, so index 0 holds MMI 2 and index 8 holds MMI 10.
     */
    private int[] allMMCounts = new int[FeltReportCollection.ALL_MMIS.length];

    public FeltReport(Double longitude, Double latitude, int count, int mm) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.count = count;
        this.mm = mm;
    }

    /**
     * A level outside 2..10 is dropped without error, and a repeated level overwrites the earlier
     * count instead of adding to it.
     */
    private void addMMCount(int mmi, int reportCount) {
        int idx = mmi - FeltReportCollection.ALL_MMIS[0];
        if(idx >= 0 && idx < allMMCounts.length) {
            allMMCounts[idx] = reportCount;
        }
    }

    public static FeltReport fromProtoBuf(Haz_pb.MMI mmi) {
        FeltReport report = new FeltReport(mmi.getLongitude(), mmi.getLatitude(), mmi.getCount(), mmi.getMmi());
        Map<Integer, Integer> mmiMap = mmi.getMmiSummary();
        if(mmiMap != null) {
            for (int level : mmiMap.keySet()) {
                int levelCount = mmiMap.get(level);
                report.addMMCount(level, levelCount);
            }
        }

        return report;
    }

    public int getCount() {
        return count;
    }

    /**
     * Built on the first call and cached, so callers share one list. Example: counts {5:3, 3:1}
     * give [[5,3],[3,1]]; with no counts the list is empty.
     */
    public List<int[]> getCountSummary() {
        if(summary == null) {
            summary = new ArrayList<int[]>();
            for (int mmi = 10; mmi >= 2; mmi--) {
                int count = getMmReportsCount(mmi);
                if (count > 0) {
                    summary.add(new int[]{mmi, count});
                }
            }
        }
        return summary;
    }

    public int getIconResource() {
        return getReportedIconResource(mm);
    }

    /**
     * Each zoom step above 6 adds 3 before doubling, and zoom is not clamped. Example: zoom 8 with
     * mm 5 gives adjusted 6 and size (5+6)*2+30 = 52. Zoom 6 with mm 1 clamps mm to 2 and gives
     * 34.
     */
    public int getIconSize(int zoom) {
        int adjusted = (zoom - 6) * 3;
        // intensity is clamped to the range 2..8
        int clamped = mm;
        if (clamped < 2) {
            clamped = 2;
        } else if (clamped > 8) {
            clamped = 8;
        }
        return (clamped + adjusted) * 2 + 30;
    }

    public String getIntensity() {
        return getIntensity(getMm());
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * Levels with reports are joined strongest first as "level:count" pairs separated by "|";
     * count records only whether a separator is needed. Example: counts {6:2, 4:5} give "6:2|4:5".
     */
    public String getMarkerProperties() {
        String markers = "";
        int count = 0;
        for (int mm = 10; mm >= 2; mm--) {
            int feltCount = getMmReportsCount(mm);
            if (feltCount > 0) {
                if (count > 0) {
                    markers += "|";
                }
                markers += mm + ":" +  feltCount;
                count++;
            }
        }
        if (markers.length() == 0) {
            // if we don't have individual reports we will show the intensity as the marker
            String feltName = getIntensity();
            // first letter of intensity is uppercase
            markers = Character.toString(feltName.charAt(0)).toUpperCase() + feltName.substring(1);
        }
        return markers;
    }

    public int getMm() {
        return mm;
    }

    /**
     * Any level outside 2..10 returns 0 rather than throwing.
     */
    public int getMmReportsCount(int mm) {
        int idx = mm - FeltReportCollection.ALL_MMIS[0];
        if(idx >= 0 && idx < allMMCounts.length) {
            return allMMCounts[idx];
        }
        return 0;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setMm(int mm) {
        this.mm = mm;
    }

    /**
     * Maps MMI to the 9-entry feltMmiDesc array: values below 3 use entry 0 and values of 10
     * or more use entry 8; for example mm 5 uses entry 3.
     */
    public static String getIntensity(int mm) {
        String[] feltDescriptions = App.getInstance().getApplicationContext().getResources().getStringArray(R.array.feltMmiDesc);
        if (mm < 3) {
            return feltDescriptions[0];
        } else if (mm >= 10) {
            return feltDescriptions[8];
        }
        return feltDescriptions[mm - 2];
    }

    /**
     * Accepts fractional intensity, with each band closed at its lower bound. Example: 6.5 gives
     * the strong icon, 8 and above gives extreme, and anything below 3 gives unnoticeable.
     */
    public static int getReportedIconResource(double mm) {
        if(mm >= 8.0) {
            return R.drawable.impact_report_square_extreme;
        } else if(mm >= 7.0) {
            return R.drawable.impact_report_square_severe;
        } else if(mm >= 6.0) {
            return R.drawable.impact_report_square_strong;
        } else if(mm >= 5.0) {
            return R.drawable.impact_report_square_moderate;
        } else if(mm >= 4.0) {
            return R.drawable.impact_report_square_light;
        } else if(mm >= 3.0) {
            return R.drawable.impact_report_square_weak;
        }
        return R.drawable.impact_report_square_unnoticeable;
    }
}
