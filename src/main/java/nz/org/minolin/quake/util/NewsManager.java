package nz.org.minolin.quake.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;

import nz.org.minolin.quake.domain.Story;
import nz.org.minolin.quake.network.MinoLinAPIClient;

public class NewsManager {
    public static final String NEWS_LAST_VIEW_DATE = "news_last_view_date";
    public static final String MINOLIN_APP_DATA = "minolin_app_data";

    public interface OnNewsCheckFinishCallback {
        void onCheckFinish(int numNews);
    }

    private final Context context;
    private List<Story> allNewsStories;
    private long lastNewsDate;
    private int numUnReadNews;

    public NewsManager(Context context) {
        this.context = context;
    }

    public void checkForNewsUpdate(final OnNewsCheckFinishCallback callBack) {
        if (!SystemServiceUtil.isOnline(context)) {
            return;
        }
        MinoLinAPIClient.getInstance().getNewsAsync(new MinoLinAPIClient.OnNewsFinishCallback() {
            @Override
            public void onFinish(List<Story> stories) {
                allNewsStories = stories;
                numUnReadNews = checkForNewsUpdate(stories);
                if (callBack != null) {
                    callBack.onCheckFinish(numUnReadNews);
                }
            }
        });
    }

    public List<Story> getAllNewsStories() {
        return allNewsStories;
    }

    public int getNumUnReadNews() {
        return numUnReadNews;
    }

    public void setAllNewsItemsViewed() {
        // mark items as viewed
        SharedPreferences sharedPref = context.getSharedPreferences(MINOLIN_APP_DATA, Context.MODE_PRIVATE);
        sharedPref.edit().putLong(NEWS_LAST_VIEW_DATE, lastNewsDate).commit();
        numUnReadNews = 0;
    }

    private static final String TAG = "NewsManager";

    private int checkForNewsUpdate(List<Story> stories) {
        int numNews = 0;
        SharedPreferences sharedPref = context.getSharedPreferences(MINOLIN_APP_DATA, Context.MODE_PRIVATE);
        long lastViewedNewsDate = sharedPref.getLong(NEWS_LAST_VIEW_DATE, 0);
        lastNewsDate = lastViewedNewsDate;
        if (stories != null) {
            for (Story story : stories) {
                long epocDate = story.getPublishedDate().getTime() / 1000L;
                if (epocDate > lastNewsDate) {
                    numNews++;
                }
                if (epocDate > lastViewedNewsDate) {
                    lastViewedNewsDate = epocDate;
                }
            }
            lastNewsDate = lastViewedNewsDate;
        }
        Log.d(TAG, "## numNews " + numNews);
        return numNews;
    }
}
