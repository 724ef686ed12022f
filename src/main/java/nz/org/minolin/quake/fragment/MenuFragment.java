/*
 * Shows the app's menu as a list and opens the page chosen by list position. openMenuPage maps a
 * position to a fragment class and tag through two parallel arrays. It replaces the main container
 * in single-pane mode, or the detail frame in two-pane mode, and adds each page to the back stack.
 * A news-title extra on the launching intent opens the News page straight away. onResume uses
 * NavigationUtil's history to decide whether to open News, reopen a saved menu page or clear the
 * deeper levels.
 */
package nz.org.minolin.quake.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.Arrays;
import java.util.List;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.adapter.MenuAdapter;
import nz.org.minolin.quake.util.NavigationUtil;
import nz.org.minolin.quake.util.NewsManager;

public class MenuFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "MenuFragment";
    private static final String MENU_ITEM = "menu-item";
    /**
     * Indexed by the same position as allFragmentTags and the drawer_items list, so reordering one
     * requires reordering the others; index 0 is News, which the code opens by number.
     */
    private static final Class[] allFragmentClasses =
            new Class[]{
                    NewsFragment.class,
                    NotificationListFragment.class,
                    FaqFragment.class,
                    SettingsFragment.class,
                    AboutFragment.class
            };

    private static final String[] allFragmentTags =
            new String[]{
                    "News",
                    "Notification Rules",
                    "FAQ",
                    "SettingsFragment",
                    "About"
            };
    /**
     * Read from the IS_TWO_PANE_VIEW argument; stays false when the fragment has no arguments.
     */
    private boolean mTwoPaneView;
    private MenuAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        List<String> items = Arrays.asList(
                getContext().getResources().getStringArray(R.array.drawer_items));

        // Unread count for the menu badge; stays 0 when the host is not MainActivity or has no
        // NewsManager.
        int numUnreadNews = 0;
        if (getActivity() instanceof MainActivity) {
            NewsManager newsManager = ((MainActivity) getActivity()).getNewsManager();
            if (newsManager != null) {
                numUnreadNews = newsManager.getNumUnReadNews();
            }
        }

        mAdapter = new MenuAdapter(getContext(), R.layout.list_item_menu, R.id.title_text,
                R.id.badge_text, items, numUnreadNews);

        // Inflated with no parent; the fragment manager attaches the view to its container.
        View view = inflater.inflate(R.layout.fragment_menu, null);
        ListView menuList = (ListView) view.findViewById(R.id.menuList);
        menuList.setAdapter(mAdapter);
        menuList.setOnItemClickListener(this);

        String newsTitle = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            mTwoPaneView = bundle.getBoolean(QuakesListFragment.IS_TWO_PANE_VIEW);
            if (mTwoPaneView) {
                // On recreation in two-pane mode the view is returned before the news-extra check
                // below, so News is not opened a second time.
                if (savedInstanceState != null) {
                    return view;
                }
            }
        }

        if (getActivity().getIntent() != null) {
            newsTitle = getActivity().getIntent().getStringExtra(NewsFragment.EXTRA_NEWS_TITLE);
            if (newsTitle != null) {
                // Opens the News page; NewsFragment later reads the same extra to open the
                // matching story.
                openMenuPage(0);
            }
        }

        return view;
    }

    /**
     * Positions outside the arrays are ignored. Positions are not checked for being negative.
     */
    private void openMenuPage(final int position) {
        // Open Fragment for menu position
        if (position < allFragmentClasses.length) {
            Class fragmentClass = allFragmentClasses[position];
            String fragTag = allFragmentTags[position];

            try {
                // newInstance needs a public no-argument constructor on each listed fragment
                // class.
                Fragment fragment = (Fragment) fragmentClass.newInstance();
                // Passes this fragment's arguments on, so the opened page gets the same
                // IS_TWO_PANE_VIEW flag.
                fragment.setArguments(getArguments());

                FragmentTransaction fragTrans =
                        getActivity().getSupportFragmentManager().beginTransaction();
                if (!mTwoPaneView) {
                    fragTrans.replace(R.id.frame_container, fragment, fragTag);
                } else {
                    // In two-pane mode the page goes into the detail frame, which is made visible
                    // first; without that frame no replace is added.
                    View frameDetailView = getActivity().findViewById(R.id.frame_detail_view);
                    if (frameDetailView != null) {
                        frameDetailView.setVisibility(View.VISIBLE);
                        fragTrans.replace(R.id.frame_detail_view, fragment, fragTag);
                    }
                }

                // The tag also names the back-stack entry.
                fragTrans.addToBackStack(fragTag);
                fragTrans.commit();

            } catch (java.lang.InstantiationException e) {
                Log.e(MenuFragment.class.getName(), "error " + e);
            } catch (IllegalAccessException e) {
                Log.e(MenuFragment.class.getName(), "error " + e);
            }
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            final long id) {
        openMenuPage(position);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();

            mainActivity.setupActionBar(getResources().getString(R.string.title_menu), false, false,
                    false);

            // This branch runs only when the menu is the current navigation item. It arrives fresh
            // when level 1 has no history or already points to the menu. In that case two-pane
            // mode opens News and clears the unread badge, and the saved menu levels 2 and 3 are
            // cleared.
            if (mainActivity.getCurrentNavItem() == R.id.nav_menu) {
                Integer expectedNavLevel0 = NavigationUtil.getInstance().getNavHistory(NavigationUtil.NAV_POSITION_LEVEL1);
                Integer expectedNavLevel1 = NavigationUtil.getInstance().getNavHistory(NavigationUtil.NAV_POSITION_MENU_LEVEL2);
                if ((expectedNavLevel0 == null) || (mainActivity.getCurrentNavItem() == expectedNavLevel0)) {
                    if (mTwoPaneView) {
                        openMenuPage(0);
                        mAdapter.setUnreadNews(0);
                    }
                    NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_MENU_LEVEL2, null);
                    NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_MENU_LEVEL3, null);
                } else if (expectedNavLevel1 != null) {
                    // Returning from another section reopens the menu page saved at level 2; the
                    // Integer is unboxed to a position.
                    openMenuPage(expectedNavLevel1);
                }
                // Records the menu as the level-1 item, so the next resume takes the fresh-arrival
                // branch.
                NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_LEVEL1, R.id.nav_menu);
            }
        }
    }
}
