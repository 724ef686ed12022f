/*
 * Shows the FAQ page by reusing HtmlFragment. It inserts the FAQ URL as the LINK argument and then
 * lets the parent build and load the web view. On resume it sets the FAQ title and records the FAQ
 * entry in the menu navigation history.
 */
package nz.org.minolin.quake.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.util.NavigationUtil;

public class FaqFragment extends HtmlFragment {

    public static final String TAG = "FAQ";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = getArguments();
        if (b == null) {
            b = new Bundle();
        }
        // Must happen before super.onCreateView, which reads LINK from the arguments and loads it
        // immediately. Any existing arguments, such as the two-pane flag, are kept.
        b.putString("LINK", getResources().getString(R.string.minolin_faq_url));
        setArguments(b);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            if (mTwoPaneView) {
                activity.showSecondActionBarTitle(getResources().
                        getString(R.string.drawer_item_faq), false, false);
            } else
                activity.setupActionBar(getResources().getString(R.string.drawer_item_faq), !mTwoPaneView, false, false);

            // Records the FAQ entry (index 2 at level 2) and clears any page at level 3.
            NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_MENU_LEVEL2, 2);
            NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_MENU_LEVEL3, null);
        }
    }

}
