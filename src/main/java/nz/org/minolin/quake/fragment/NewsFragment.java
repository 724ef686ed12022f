/*
 * Lists news stories and opens a chosen one as a mobile web page in HtmlFragment. loadStories
 * takes cached stories from the activity's NewsManager, or waits for an update check. Either way
 * it marks all news as viewed, resets the news badge and then installs the adapter through
 * setAdapter. A story named by the news-title intent extra is opened once the fragment is resumed;
 * for that reason checkNotificationNews runs both after the adapter is set and in onResume,
 * whichever comes later. NavigationUtil's menu levels 2 and 3 record News and the index of the
 * open story, so onResume can reopen it.
 */
package nz.org.minolin.quake.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.adapter.NewsAdapter;
import nz.org.minolin.quake.domain.Story;
import nz.org.minolin.quake.network.MinoLinAPIClient;
import nz.org.minolin.quake.util.DialogUtil;
import nz.org.minolin.quake.util.NavigationUtil;
import nz.org.minolin.quake.util.NewsManager;

public class NewsFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "News";
    public static final String EXTRA_NEWS_TITLE = "news-title";
    /**
     * Chooses the detail frame or the main container for opened stories and decides how the action
     * bar is set up.
     */
    private boolean mTwoPaneView;
    private RecyclerView newsList;

    /**
     * Null until loadStories gets data; it stays null when the network check fails or the host is
     * not MainActivity.
     */
    private List<Story> stories;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle != null) {
            mTwoPaneView = bundle.getBoolean(QuakesListFragment.IS_TWO_PANE_VIEW);
        }

        View view = inflater.inflate(R.layout.fragment_news_list, null);
        newsList = (RecyclerView) view.findViewById(R.id.newsList);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        newsList.setLayoutManager(layoutManager);

        // The info button is only shown in single-pane mode.
        if (!mTwoPaneView) {
            DialogUtil.showInfoButton(getActivity(),
                    getResources().getString(R.string.news_info_text));
        }
        loadStories();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mTwoPaneView) {
                mainActivity.showSecondActionBarTitle(
                        getResources().getString(R.string.drawer_item_news), false, true);
            } else {
                mainActivity.setupActionBar(getResources().getString(R.string.drawer_item_news),
                        true,
                        true, false);
            }

            // When the last level is missing or deeper than menu level 2, the history is reset:
            // level 2 is set to News and any saved story is cleared. Otherwise level 2 is set to
            // News and a saved story index is reopened, but only if the stories have already
            // loaded and the index is below their count.
            if (mainActivity.getCurrentNavItem() == R.id.nav_menu) {
                Integer lastNavLevel = NavigationUtil.getInstance().getNavHistory(NavigationUtil.NAV_POSITION_LAST_LEVEL);
                if ((lastNavLevel == null) || (lastNavLevel > NavigationUtil.NAV_POSITION_MENU_LEVEL2)) {
                    // Clean up NavHistory
                    NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_MENU_LEVEL2, 0);
                    NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_MENU_LEVEL3, null);
                } else {
                    NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_MENU_LEVEL2, 0);
                    Integer expectedNavLevel1 = NavigationUtil.getInstance().getNavHistory(NavigationUtil.NAV_POSITION_MENU_LEVEL2);
                    Integer expectedNavLevel2 = NavigationUtil.getInstance().getNavHistory(NavigationUtil.NAV_POSITION_MENU_LEVEL3);
                    if ((expectedNavLevel1 != null) && (expectedNavLevel1 == 0)
                            && (expectedNavLevel2 != null) && (stories != null)
                            && (expectedNavLevel2 < stories.size())) {
                        onItemClick(null, null, expectedNavLevel2, 0);
                    }
                }
            }
        }
        // Cached stories were set while the view was created, before the fragment was resumed.
        if (stories != null) {
            checkNotificationNews();
        }
    }

    private void checkNotificationNews() {
        // Runs only once the fragment has reached at least CREATED.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            String newsTitle = null;
            if (getActivity().getIntent() != null) {
                newsTitle = getActivity().getIntent().getStringExtra(EXTRA_NEWS_TITLE);
                if (newsTitle != null) {
                    // The extra is removed once the story opens, so the same notification story
                    // does not open again on a later reload; before the fragment is resumed it is
                    // kept for onResume.
                    if (isResumed()) {
                        getActivity().getIntent().removeExtra(EXTRA_NEWS_TITLE);
                        openNewsStory(null, newsTitle);
                    }
                }
            }
        }
    }

    private void loadStories() {
        // When offline, checkNetwork gets a message to show and this method returns at once, so
        // stories stay null and no adapter is set.
        if (!MinoLinAPIClient
                .checkNetwork(getContext(), getContext().getString
                        (R.string.quakes_list_refresh_offline_dialog_message))) {
            return;
        }
        if (getActivity() instanceof MainActivity) {

            final MainActivity mainActivity = ((MainActivity) getActivity());
            final NewsManager newsManager = mainActivity.getNewsManager();

            // With cached stories the adapter is set right away; otherwise the update check fills
            // stories and sets the adapter in its callback.
            stories = newsManager.getAllNewsStories();
            if (stories != null) {
                newsManager.setAllNewsItemsViewed();
                mainActivity.setNewsBadgeNumber(0);
                setAdapter();
            } else {
                newsManager.checkForNewsUpdate(new NewsManager.OnNewsCheckFinishCallback() {
                    @Override
                    public void onCheckFinish(final int numNewStories) {
                        newsManager.setAllNewsItemsViewed();
                        mainActivity.setNewsBadgeNumber(0);
                        stories = newsManager.getAllNewsStories();
                        setAdapter();
                    }
                });
            }
        }
    }

    private void openNewsStory(final Story story, final String newsTitle) {
        Story processStory = story;
        // Without a story object, the first story whose title matches newsTitle, ignoring case, is
        // used; no match, or a story with no link or title, opens nothing.
        if ((processStory == null) && (newsTitle != null) && (stories != null)) {
            for (Story aStory : stories) {
                if (aStory.getTitle().equalsIgnoreCase(newsTitle)) {
                    processStory = aStory;
                    break;
                }
            }
        }

        if (processStory == null) {
            return;
        }

        String linkStr = processStory.getLink();
        if (linkStr == null) {
            return;
        }
        String title = processStory.getTitle();
        if (title == null) {
            return;
        }

        // Convert URI to MBL URI
        linkStr = linkStr.replace("/news/", "/mbl/news/");
        linkStr = linkStr.replace("/vabs/", "/mbl/news/");

        // When this fragment has arguments, LINK and TITLE are added to that same bundle, so
        // HtmlFragment also receives the IS_TWO_PANE_VIEW flag.
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString("LINK", linkStr);
        bundle.putString("TITLE", title);
        HtmlFragment htmlFragment = new HtmlFragment();
        htmlFragment.setArguments(bundle);

        FragmentTransaction fragTrans =
                getActivity().getSupportFragmentManager().beginTransaction();

        if (mTwoPaneView) {
            fragTrans
                    .replace(R.id.frame_detail_view, htmlFragment,
                            getString(R.string.drawer_item_news));
        } else {
            fragTrans
                    .replace(R.id.frame_container, htmlFragment,
                            getString(R.string.drawer_item_news));
        }

        // Unnamed back-stack entry, so Back returns to the list.
        fragTrans.addToBackStack(null);
        fragTrans.commit();
    }

    /**
     * Builds a new adapter over the current stories each time and then checks for a story
     * requested by a notification, now that the stories can be searched.
     */
    private void setAdapter() {
        NewsAdapter newsAdapter = new NewsAdapter(stories);
        newsAdapter.setOnItemClickListener(this);

        newsList.setAdapter(newsAdapter);

        checkNotificationNews();
    }


    @Override
    public void onStop() {
        // Turns off the up arrow that the single-pane setup in onResume turned on.
        super.onStop();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            final long id) {
        // Also called from onResume with a saved index, only while it is within the loaded
        // stories list.
        Story aStory = stories.get(position);
        openNewsStory(aStory, null);
        // Stores the opened index as menu level 3; onResume reads it back to reopen the same
        // story.
        NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_MENU_LEVEL3, position);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setDeviceOrientation(false);
        }
    }
}
