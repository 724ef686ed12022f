/*
 * Shows a list of about pages and opens the chosen one in an HtmlFragment. Titles and URLs come
 * from two parallel resource arrays and are paired by index into Link objects for a LinkAdapter,
 * which reports taps back to onItemClick. A tap replaces either the main or the detail container,
 * depending on the two-pane flag taken from the arguments, and records the position in
 * NavigationUtil's history. onResume reads that history back to reopen the last page when
 * returning to this screen through the menu.
 */
package nz.org.minolin.quake.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nz.org.minolin.quake.App;
import nz.org.minolin.quake.R;
import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.adapter.LinkAdapter;
import nz.org.minolin.quake.domain.Link;
import nz.org.minolin.quake.util.NavigationUtil;

public class AboutFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "About";

    private RecyclerView aboutList;
    private List<Link> aboutPages;
    /**
     * Read from the IS_TWO_PANE_VIEW argument. It decides which container receives the page and
     * how the action bar is set up.
     */
    private boolean mTwoPaneView;

    /**
     * Pairs titles[i] with urls[i], so the urls array must have at least as many entries as titles
     * or indexing throws. Must run after aboutList is assigned, because setAdapter uses it.
     */
    private void loadAboutPages() {
        Resources res = App.getInstance().getApplicationContext().getResources();
        String[] titles = res.getStringArray(R.array.about_titles);
        String[] urls = res.getStringArray(R.array.about_urls);
        aboutPages = new ArrayList<>(titles.length);
        for (int i = 0; i < titles.length; i++) {
            String title = titles[i];
            String url = urls[i];
            aboutPages.add(new Link(title, url));
        }
        setAdapter();
    }

    private void setAdapter() {
        LinkAdapter adapter = new LinkAdapter(aboutPages);
        adapter.setOnItemClickListener(this);
        aboutList.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = getArguments();
        if (b != null) {
            mTwoPaneView = b.getBoolean(QuakesListFragment.IS_TWO_PANE_VIEW);
        }
        View v = inflater.inflate(R.layout.fragment_about_list, null);
        aboutList = (RecyclerView) v.findViewById(R.id.about_list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        aboutList.setLayoutManager(layoutManager);

        // Called only after the layout manager is set, so the adapter is attached to a fully
        // configured list.
        loadAboutPages();

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the position is used, which lets onResume call this with a null parent and view.
        String link = aboutPages.get(position).getUrl();
        if (link == null) {
            return;
        }
        // Reusing the fragment's own arguments passes the two-pane flag through to HtmlFragment,
        // which reads it alongside LINK.
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString("LINK", link);
        Fragment htmlFragment = new HtmlFragment();
        htmlFragment.setArguments(bundle);
        FragmentTransaction fragTrans = getActivity().getSupportFragmentManager().beginTransaction();
        // Single-pane layouts swap the whole main container. Two-pane layouts keep the list and
        // fill only the detail pane.
        if (!mTwoPaneView) {
            fragTrans.replace(R.id.frame_container, htmlFragment, getString(R.string.drawer_item_about));
        } else {
            fragTrans.replace(R.id.frame_detail_view, htmlFragment, getString(R.string.drawer_item_about));
        }
        // Adding to the back stack lets Back return to the list.
        fragTrans.addToBackStack(null);
        fragTrans.commit();
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.setDeviceOrientation(false);
        }

        // Stored so onResume can replay this selection later.
        NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_MENU_LEVEL3, position);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            if (mTwoPaneView) {
                activity.showSecondActionBarTitle(getResources().
                        getString(R.string.drawer_item_about), false, false);
            } else
                activity.setupActionBar(getResources().getString(R.string.drawer_item_about), !mTwoPaneView, false, false);

            int mainLevelNav = activity.getCurrentNavItem();
            // History is only updated when the main navigation item is the menu.
            if (mainLevelNav == R.id.nav_menu) {
                Integer lastNavLevel = NavigationUtil.getInstance().getNavHistory(NavigationUtil.NAV_POSITION_LAST_LEVEL);
                // With no recorded level, or a deeper one, this records the About entry (index 4
                // at level 2) and clears the page, so nothing reopens.
                if (lastNavLevel == null || lastNavLevel > NavigationUtil.NAV_POSITION_MENU_LEVEL2) {
                    NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_MENU_LEVEL2, 4);
                    NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_MENU_LEVEL3, null);
                } else {
                    // Reopen the previously selected page
                    NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_MENU_LEVEL2, 4);
                    Integer navSecondLevel = NavigationUtil.getInstance().getNavHistory(NavigationUtil.NAV_POSITION_MENU_LEVEL2);
                    Integer navThirdLevel = NavigationUtil.getInstance().getNavHistory(NavigationUtil.NAV_POSITION_MENU_LEVEL3);
                    // Replays the stored page position through onItemClick. For example, a stored
                    // 1 reopens the second about page.
                    if (navSecondLevel != null && navSecondLevel == 4 && navThirdLevel != null) {
                        onItemClick(null, null, navThirdLevel, 0);
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        // Turns off the up arrow when leaving. getActivity is dereferenced here without a null
        // check.
        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }
}
