/*
 * Aggregates the felt reports for one quake from a protobuf Shaking message: per-MMI totals for
 * levels 2 to 10, their sum, and the list of point reports built by FeltReport.fromProtoBuf.
 * Counts are stored at MMI minus 2 and summarised from level 10 down to 2, in the same way as
 * FeltReport.
 */
package nz.org.minolin.quake.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nz.org.minolin.quake.proto.Haz_pb;

public class FeltReportCollection {
    private List<FeltReport> feltReports;
    /**
     * Static ALL_MMIS is initialised before any instance exists, so this array has 9 slots even
     * though ALL_MMIS is declared below it.
     */
    private int[] allMMCounts = new int[FeltReportCollection.ALL_MMIS.length];
    public static final int[] ALL_MMIS = new int[] { 2, 3, 4, 5, 6, 7, 8, 9, 10 };
    private List<int[]> summary;

    private int total;

    private void addMMCount(int mmi, int reportCount) {
        int idx = mmi - ALL_MMIS[0];
        if(idx >= 0 && idx < allMMCounts.length) {
            allMMCounts[idx] = reportCount;
        }
    }

    /**
     * Returns null for a null Shaking. total adds every map count, including levels that
     * addMMCount drops for being outside 2..10, so it can exceed the sum of the summary. Example:
     * {3:4, 5:1} gives total 5.
     */
    public static FeltReportCollection fromProtobuf(Haz_pb.Shaking shaking) {
        FeltReportCollection feltReports = null;
        if (shaking != null) {
            feltReports = new FeltReportCollection();
            int total = 0;
            Map<Integer, Integer> mmiSummary = shaking.getMmiSummary();
            if(mmiSummary != null) {
                for (int mmi : mmiSummary.keySet()) {
                    int reportCount = mmiSummary.get(mmi);
                    feltReports.addMMCount(mmi, reportCount);
                    total += reportCount;
                }
            }
            feltReports.setTotal(total);

            for (Haz_pb.MMI shake : shaking.getMmiList()) {
                FeltReport fr = FeltReport.fromProtoBuf(shake);
                if (fr != null) {
                    feltReports.addFeltReport(fr);
                }
            }
        }

        return feltReports;
    }

    private int getMmReportsCount(int mm) {
        int idx = mm - ALL_MMIS[0];
        if(idx >= 0 && idx < allMMCounts.length) {
            return allMMCounts[idx];
        }
        return 0;
    }

    /**
     * The list is created only on the first add, so getFeltReports returns null when the Shaking
     * held no MMI entries.
     */
    public void addFeltReport(FeltReport feltReport) {
        if (feltReports == null) {
            feltReports = new ArrayList<FeltReport>();
        }
        feltReports.add(feltReport);
    }

    /**
     * Built once and cached; the collection has no public way to change its counts afterwards.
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

    public List<FeltReport> getFeltReports() {
        return feltReports;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
