package nz.org.minolin.quake.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppStoreReviewManager {

    public static boolean isReviewRequestAppropriate(Context context) {
        // Review requests are turned off
        return false;
    }

    public static void incrementAppRuns(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(NewsManager.MINOLIN_APP_DATA, Context.MODE_PRIVATE);
        int numRuns = getRunCount(sharedPref) + 1;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(appRunCountKey, numRuns);
        editor.apply();
    }

    private static int getRunCount(SharedPreferences sharedPref) {
        return sharedPref.getInt(appRunCountKey, 0);
    }

    private static boolean maxReviewRequestPerYearReached(SharedPreferences sharedPref, int perYearLimit) {
        Set<String> dates = sharedPref.getStringSet(datesReviewRequestedKey, null);
        if (dates == null) {
            return false;
        }
        long timeNow = new Date().getTime() / 1000;
        List<Long> oneYearAgoList = new ArrayList<>();
        Set<String> set = new HashSet<>();
        for (String date : dates) {
            long epochTime = Long.parseLong(date);
            long oneYearAgo = timeNow - (60 * 60 * 24 * 365);
            if (!(epochTime > oneYearAgo)) {
                continue;
            }
            oneYearAgoList.add(epochTime);
            set.add(date);
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putStringSet(datesReviewRequestedKey, set);
        editor.apply();

        return (oneYearAgoList.size() >= perYearLimit);
    }

    private static final boolean reviewsWanted = false;
    private static final int reviewRequestsPerYearLimit = 3;
    private static final String appRunCountKey = "app_run_count";
    private static final String datesReviewRequestedKey = "dates_review_requested";
    private static final String versionReviewRequestedKey = "version_review_requested";

}
