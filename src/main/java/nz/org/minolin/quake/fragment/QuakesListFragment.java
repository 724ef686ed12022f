/*
 * Shows the quake list with an intensity filter spinner, a list/shaking switch and a map button,
 * and swaps the activity's frame_container to a details, map or shaking fragment as the user
 * navigates. onCreateView wires the views and may jump straight to the shaking view; onResume then
 * runs checkNavHistory, which reads NavigationUtil's stored positions to reopen the map, the
 * shaking view or a pending details item, and starts loading through the QuakeAdapter. Each load
 * ends in onQuakesDataFinishLoadingCallback, which updates the activity's progress state, sets the
 * empty-list text, notifies the select listener, opens any pending details and restores the scroll
 * position. mSelectedIntensity and the NavigationUtil history are shared by all these paths.
 */
package nz.org.minolin.quake.fragment;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.adapter.DataLoadingAdapter;
import nz.org.minolin.quake.adapter.IntensitySpinnerAdapter;
import nz.org.minolin.quake.adapter.QuakeAdapter;
import nz.org.minolin.quake.domain.Quake;
import nz.org.minolin.quake.enums.Intensity;
import nz.org.minolin.quake.util.AppStoreReviewManager;
import nz.org.minolin.quake.util.DialogUtil;
import nz.org.minolin.quake.util.NavigationUtil;
import nz.org.minolin.quake.util.ResourceUtil;

public class QuakesListFragment extends Fragment {

    private static final String TAG = QuakesListFragment.class.getSimpleName();
    /**
     * Argument key for the two-pane flag read in onCreateView; when true the map button is hidden,
     * the filter drop-down is narrowed and no info button is shown.
     */
    public static final String IS_TWO_PANE_VIEW = "is_two_pane_view";
    /**
     * Key for the intensity text, read from this fragment's arguments and also passed to the map
     * fragment by showQuakesMap.
     */
    public static final String EXTRA_IN__INTENSITY = "nz.org.minolin.quake.EXTRA_IN__INTENSITY";

    private QuakeAdapter mAdapter;
    private ListView mListView;
    private TextView mEmptyListView;
    /**
     * List position to open in details once loading ends; set by checkNavHistory and cleared after
     * use, since adapter items are not there before the data arrives.
     */
    private Integer mQuakeItemToShow;
    /**
     * Written in onPause and used once by the next load finish to restore scrolling; when null the
     * list goes back to the top.
     */
    private Parcelable mListViewState; // Saved list view state
    /**
     * Public id from a notification intent; while non-null a load finish skips selectQuakes, and
     * every load finish resets it to null.
     */
    private String notifiedQuakeId;
    /**
     * When set, list clicks go to selectQuake instead of opening a details fragment here, and each
     * load finish pushes the whole list to it.
     */
    private OnQuakesSelectListener onQuakeSelectListener;

    private Spinner mSpinnerIntensity;
    private IntensitySpinnerAdapter mFilterAdapter;
    private boolean mTwoPaneView;
    /**
     * Intensity text as given by the filter adapter; null means no filter chosen, which
     * getSelectedQuakeFilter treats as Weak.
     */
    private String mSelectedIntensity;

    /**
     * Receiver for the loaded list and for one chosen quake, used by a host in place of the
     * details fragment this class would open.
     */
    public interface OnQuakesSelectListener {
        void selectQuakes(List<Quake> quakes);

        void selectQuake(Quake q);
    }

    /**
     * Applies stored navigation history on resume, only while the Quakes tab is current. If the
     * stored level-one tab differs, the user came from another tab: the level-two entry reopens
     * the map, checks the shaking radio button, or queues a list position to open after loading.
     * Otherwise the filter may be reset and the level-two entry is cleared.
     */
    private void checkNavHistory(MainActivity callingActivity) {
        int currentTabLevelOneIndex = callingActivity.getCurrentNavItem();
        Integer intensityNavIndex;
        // Do not do anything if not on Quakes tab
        if (currentTabLevelOneIndex != R.id.nav_quakes) {
            return;
        }
        intensityNavIndex = NavigationUtil.getInstance().getNavHistory(NavigationUtil.NAV_POSITION_QUAKES_INTENSITY);
        if (intensityNavIndex != null) {
            // Restores the filter text from the stored spinner position.
            mSelectedIntensity = mFilterAdapter.getIntensity(intensityNavIndex);
        }
        Integer previousTabLevelOneIndex = NavigationUtil.getInstance().getNavHistory(NavigationUtil.NAV_POSITION_LEVEL1);
        Integer quakeNavIndex = NavigationUtil.getInstance().getNavHistory(NavigationUtil.NAV_POSITION_QUAKES_LEVEL2);
        // Switching tabs
        if (previousTabLevelOneIndex != null && callingActivity.getCurrentNavItem() != previousTabLevelOneIndex) {
            if (quakeNavIndex != null) {
                // -11: quakes map, -10: shaking view, >= 0: quake list position
                if (quakeNavIndex == NavigationUtil.NAV_ITEM_QUAKES_MAP) {
                    showQuakesMap();
                } else if (quakeNavIndex == NavigationUtil.NAV_ITEM_SHAKING) {
                    RadioGroup switchShaking = (RadioGroup) getView().findViewById(R.id.quakes_shaking_switch_view);
                    switchShaking.check(R.id.switch_quakes_shaking_shaking);
                } else if (quakeNavIndex >= 0) {
                    // Show quake details after data load finishes,
                    // otherwise mAdapter item would be null
                    mQuakeItemToShow = quakeNavIndex;
                    // load quakes if not already
                    if (mSelectedIntensity == null || mFilterAdapter.getPosition(mSelectedIntensity) == 0) {
                        // A load starts here only when there is no filter or the first entry is
                        // chosen; for other entries no load is started here.
                        populateDataSet(getSelectedQuakeFilter());
                    }
                }
            } else if (mSelectedIntensity == null || mFilterAdapter.getPosition(mSelectedIntensity) == 0) {
                populateDataSet(getSelectedQuakeFilter());
            }
            // Records Quakes as the current tab; the early return leaves the level-two entry
            // stored in this case.
            NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_LEVEL1, R.id.nav_quakes);
            return;
        }

        // When no quake level, clear the selected filter
        if (quakeNavIndex == null) {
            // No stored level-two entry means a fresh entry into the list, so the filter text and
            // its stored position are reset and the spinner moves, without animation, to the
            // adapter position for null.
            mSelectedIntensity = null;
            NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_QUAKES_INTENSITY, null);
            if (mSpinnerIntensity != null) {
                mSpinnerIntensity.setSelection(mFilterAdapter.getPosition(mSelectedIntensity), false);
            }
        }

        // If no filter selected yet show full list
        // Coming forward, need to reload list for quake details view
        if (mSelectedIntensity == null || mFilterAdapter.getPosition(mSelectedIntensity) == 0 ||
                (quakeNavIndex != null && quakeNavIndex >= 0)) {
            populateDataSet(getSelectedQuakeFilter());
        }

        NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_LEVEL1, R.id.nav_quakes);
        // Clearing level two means the next resume without new navigation takes the reset path
        // above.
        NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_QUAKES_LEVEL2, null);
    }

    /**
     * Width in pixels of the activity's default display, read through the window manager.
     */
    public static int getScreenWidth(final Activity activity) {
        final Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        return screenSize.x;
    }

    /**
     * Sets up the spinner with an adapter that is kept across view recreation, places its
     * drop-down just under the spinner, and sizes the drop-down from the screen width. Example:
     * screen 1080 and map button 200 give (1080 - 200 - 1) * 1.0 = 879; in two-pane view the
     * button is gone and the factor is 0.4, so (1080 - 0 - 1) * 0.4 = 431.6, cut to 431.
     */
    private void initIntensityFilter(final View view) {
        if (mFilterAdapter == null) {
            mFilterAdapter = new IntensitySpinnerAdapter(getActivity(), true);
        }
        mSpinnerIntensity = (Spinner) view.findViewById(R.id.spinner_intensity_filter);
        mSpinnerIntensity.setAdapter(mFilterAdapter);
        // measure(0, 0) uses UNSPECIFIED specs so a measured height exists before layout.
        mSpinnerIntensity.measure(0, 0);
        mSpinnerIntensity.setDropDownVerticalOffset(mSpinnerIntensity.getMeasuredHeight() - 1);

        float widthFactor = 1.0f;
        int mapButtonWidth = 0;
        View v = view.findViewById(R.id.tabs_quakes_map_switch);
        if (mTwoPaneView) {
            v.setVisibility(View.GONE);
            widthFactor = 0.4f;
        } else {
            v.measure(0, 0);
            mapButtonWidth = v.getMeasuredWidth();
        }

        int dropDownWidth = (int) ((getScreenWidth(getActivity()) - mapButtonWidth - 1) * widthFactor);
        mSpinnerIntensity.setDropDownWidth(dropDownWidth);

        //Prevent onItemSelected getting called on load
        mSpinnerIntensity.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The selection listener is installed only on the first layout pass, and the
                    // global layout listener removes itself below, so this runs once per view.
                    mSpinnerIntensity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            String item = mFilterAdapter.getIntensity(position);
                            // Only positions within the adapter count change the filter, reload,
                            // and store the position as intensity history.
                            if (position < mFilterAdapter.getCount()) {
                                setFilterSelectedIntensity(item);
                                NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_QUAKES_INTENSITY, position);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    mSpinnerIntensity.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // After the listener is in place, the spinner moves without animation to the
                    // current filter's position.
                    mSpinnerIntensity.setSelection(mFilterAdapter.getPosition(mSelectedIntensity), false);
                }
            }
        );

        // Returns without wiring the map button when the layout has no map switch.
        if (view.findViewById(R.id.tabs_quakes_map_switch) == null) {
            return;
        }
        ((ViewGroup) view.findViewById(R.id.tab_button_map)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showQuakesMap();
            }
        });
    }

    /**
     * Turns the stored text into an Intensity with Intensity.fromText; null gives Weak.
     */
    public Intensity getSelectedQuakeFilter() {
        // Weak when no intensity has been selected
        if(mSelectedIntensity != null) {
            return Intensity.fromText(mSelectedIntensity);
        } else {
            return Intensity.Weak;
        }
    }

    /**
     * Only a check of the shaking button acts; any other checked id is ignored. The info button is
     * shown only in single-pane view.
     */
    private void initSwitchButtons(View view) {
        RadioGroup switchQuakesShaking = (RadioGroup) view.findViewById(R.id.quakes_shaking_switch_view);
        switchQuakesShaking.setOnCheckedChangeListener(
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.switch_quakes_shaking_shaking:
                            showShaking();
                            break;
                    }
                }
            });

        if (!mTwoPaneView) {
            DialogUtil.showInfoButton(getActivity(), getResources().getString(R.string.quakes_info_text));
        }
    }

    // Control screen visibility when data loading finished
    private void onQuakesDataFinishLoadingCallback(boolean success) {
        // Returns unless the fragment is resumed, so none of the activity or view updates below
        // run for a load that ends while paused.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return;
        }
        final MainActivity callingActivity = (MainActivity) getActivity();
        callingActivity.setProgressBarIndeterminateVisibility(false);
        // Clears the testing idle flag that the start callback set to true.
        callingActivity.setIdling4Testing(false);
        // show rating pop up after loading finished
        if (!mAdapter.beenRecentQuake() && AppStoreReviewManager.isReviewRequestAppropriate(getContext())) {
            DialogUtil.showReviewPopup(getContext());
        }
        // The empty-list text is set only when the list is empty, with a message chosen by whether
        // the load succeeded.
        if (mEmptyListView != null && mAdapter.getCount() == 0) {
            if (success) {
                mEmptyListView.setText(ResourceUtil.getString(R.string.minolin_quake_empty_list));
            } else {
                mEmptyListView.setText(ResourceUtil.getString(R.string.minolin_error_empty_list));
            }
        }

        if (onQuakeSelectListener != null) {
            // The full list goes to the listener unless this load followed a notification.
            if (notifiedQuakeId == null) {
                onQuakeSelectListener.selectQuakes(mAdapter.getQuakesList());
            }
        }

        if (mQuakeItemToShow != null) {
            // The pending position is only valid now that data has loaded; clearing it makes it
            // open once.
            showQuakeDetailsMap(mQuakeItemToShow);
            mQuakeItemToShow = null;
        }
        notifiedQuakeId = null;
        // Restores the saved scroll state once, else scrolls to the top of the list.
        if (mListViewState != null) {
            mListView.onRestoreInstanceState(mListViewState);
            mListViewState = null;
        } else {
            mListView.setSelectionAfterHeaderView();
        }
    }

    /**
     * Builds start and finish callbacks bound to the current activity and passes them to the
     * adapter load; with no activity both are null.
     */
    private void populateDataSet(Intensity intensity) {
        final MainActivity callingActivity = (MainActivity) getActivity();

        DataLoadingAdapter.OnDataSetStartLoadingCallback callbackStart = (callingActivity == null) ? null : new DataLoadingAdapter.OnDataSetStartLoadingCallback() {
            @Override
            public void onStart() {
                callingActivity.setProgressBarIndeterminateVisibility(true);
                callingActivity.setIdling4Testing(true);
            }
        };

        DataLoadingAdapter.OnDataSetFinishLoadingCallback callbackFinish = (callingActivity == null) ? null : new DataLoadingAdapter.OnDataSetFinishLoadingCallback() {
            @Override
            public void onFinish(boolean success) {
                onQuakesDataFinishLoadingCallback(success);
            }
        };
        populateDataSet(callbackStart, callbackFinish, intensity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quakes, container, false);

        Bundle extras = getArguments();
        if (extras != null) {
            mSelectedIntensity = extras.getString(EXTRA_IN__INTENSITY);
            // A missing flag reads as false, so single-pane view is the default.
            mTwoPaneView = extras.getBoolean(IS_TWO_PANE_VIEW);
            String lastFragment = extras.getString(MainActivity.LAST_FRAGMENT);
            // handle quick jump into shaking view,
            // when activity/app is switched from background,
            // the previous fragment would be re-created if applicable.
            if (mTwoPaneView && lastFragment != null &&
                    lastFragment.equals(ShakingFragment.class.getName())) {
                // Note: showShaking() reuses the existing fragment
                // when it has already been created
                showShaking();
                // Returns before any list field or listener is set up.
                return view;
            }
        }

        initSwitchButtons(view);
        initIntensityFilter(view);

        // A new adapter is made for each created view.
        mAdapter = new QuakeAdapter(getActivity());
        mListView = (ListView) view.findViewById(R.id.listView);
        mEmptyListView = (TextView) view.findViewById(R.id.empty_list_text_view);
        View emptyParentView = view.findViewById(R.id.empty_list_scroll_view);
        // The ListView shows this scroll view instead of the list while the adapter is empty.
        mListView.setEmptyView(emptyParentView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showQuakeDetailsMap(position);
            }
        });

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.layout_pull_to_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh passes no start callback, and its finish only stops the refresh
                // animation, so the finish handling above (empty text, listener, pending details,
                // scroll) does not run.
                populateDataSet(null,
                        success -> {
                            swipeRefreshLayout.setRefreshing(false);
                        },
                        getSelectedQuakeFilter());
            }
        });

        // Check notification intent
        if (getActivity().getIntent() != null) {
            // Reads the quake id a notification put on the activity's intent.
            notifiedQuakeId = getActivity().getIntent().getStringExtra(QuakeDetailsFragment.EXTRA_IN__PUBLIC_ID);
            // Only handles publicId under single pane view.
            if (!mTwoPaneView && notifiedQuakeId != null) {
                // clear intent, so it does not trigger twice when recover from background
                getActivity().getIntent().removeExtra(QuakeDetailsFragment.EXTRA_IN__PUBLIC_ID);
                // Opens details by public id; in two-pane view the id is only kept to suppress
                // selectQuakes at the next load finish.
                showQuakeDetailsMap(null, notifiedQuakeId);
            }
        }
        return view;
    }

    @Override
    public void onPause() {
        // Save ListView state @ onPause; there is none when onCreateView went to the shaking view
        if (mListView != null) {
            // Consumed by the next load finish to restore scrolling.
            mListViewState = mListView.onSaveInstanceState();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing below runs when the host is not a MainActivity.
        if (!(getActivity() instanceof MainActivity)) {
            return;
        }

        MainActivity callingActivity = (MainActivity) getActivity();
        callingActivity.setupActionBar(getResources().getString(R.string.title_quakes), false, !mTwoPaneView, false);
        // Without a list (onCreateView went to the shaking view) there is no history to apply.
        if (mAdapter != null) {
            checkNavHistory(callingActivity);
        }
    }

    /**
     * Stores the filter text and reloads the list with the matching Intensity; called by the
     * spinner's selection listener.
     */
    public void setFilterSelectedIntensity(String intensity) {
        mSelectedIntensity = intensity;
        populateDataSet(getSelectedQuakeFilter());
    }

    public void setOnQuakesSelectListener(OnQuakesSelectListener l) {
        onQuakeSelectListener = l;
    }

    /**
     * Passes the load straight to the adapter; mAdapter must already exist.
     */
    private void populateDataSet(DataLoadingAdapter.OnDataSetStartLoadingCallback callbackS,
            final DataLoadingAdapter.OnDataSetFinishLoadingCallback callbackF,
            Intensity intensity) {
        mAdapter.populateDataSet(callbackS, callbackF, intensity);
    }

    /**
     * Opens the item at a list position; a null item does nothing. Items whose quality is
     * "deleted" are not opened, yet the tab and position are still recorded, so a later return
     * from another tab queues this position again in checkNavHistory.
     */
    private void showQuakeDetailsMap(int position) {
        //TODO: move below check to adapter?
        final Quake q = (Quake) mAdapter.getItem(position);
        if (q != null) {
            // do not show deleted quakes
            if (!"deleted".equals(q.getQuality())) {
                if (onQuakeSelectListener == null) {
                    showQuakeDetailsMap(q, null);
                } else {
                    onQuakeSelectListener.selectQuake(q);
                }
            }
            NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_LEVEL1, R.id.nav_quakes);
            NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_QUAKES_LEVEL2, position);
        }
    }

    private void showQuakeDetailsMap(Quake q, final String publicId) {
        // Returns unless the fragment is at least CREATED.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            return;
        }

        final String FRAGMENT_TAG = QuakeDetailsFragment.class.getName();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        QuakeDetailsFragment quakeDetailsFragment = (QuakeDetailsFragment)
                Fragment.instantiate(getActivity(), FRAGMENT_TAG);

        Bundle data = new Bundle();
        // A quake object takes precedence over the public id; with both null the details fragment
        // gets an empty Bundle.
        if (q != null) {
            data.putSerializable(QuakeDetailsFragment.EXTRA_IN__ITEM, q);
        } else if (publicId != null) {
            data.putSerializable(QuakeDetailsFragment.EXTRA_IN__PUBLIC_ID, publicId);
        }
        quakeDetailsFragment.setArguments(data);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.frame_container, quakeDetailsFragment, FRAGMENT_TAG);
        // Added to the back stack so Back returns to the list.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Opens the map with the current filter text, first defaulting it to the name of Weak and
     * keeping that value in mSelectedIntensity. Unlike details, this replacement is not added to
     * the back stack.
     */
    private void showQuakesMap() {
        final String FRAGMENT_TAG = QuakesMapFragment.class.getName();
        QuakesMapFragment quakesMapFragment = (QuakesMapFragment)
                Fragment.instantiate(getActivity(), FRAGMENT_TAG);
        Bundle data = new Bundle();
        if(mSelectedIntensity == null) {
            mSelectedIntensity = Intensity.Weak.name();
        }
        data.putString(EXTRA_IN__INTENSITY, mSelectedIntensity);
        quakesMapFragment.setArguments(data);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, quakesMapFragment, FRAGMENT_TAG);
        transaction.commit();
    }

    /**
     * Tells the activity to hide its detail view, then replaces the frame with the shaking
     * fragment, without adding to the back stack.
     */
    private void showShaking() {
        ((MainActivity) getActivity()).showDetailView(false);
        final String fragmentTag = ShakingFragment.class.getName();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // An existing shaking fragment found by its tag is reused instead of creating a new one,
        // unless it is being removed (a restored one that this list replaced). Its arguments are
        // replaced with an empty Bundle.
        ShakingFragment shakingFragment = (ShakingFragment) fm.findFragmentByTag(fragmentTag);
        if (shakingFragment == null || shakingFragment.isRemoving()) {
            shakingFragment = (ShakingFragment)
                    Fragment.instantiate(getActivity(), fragmentTag);
        }
        // pass fragment args
        Bundle data = new Bundle();
        shakingFragment.setArguments(data);

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.frame_container, shakingFragment, fragmentTag);
        transaction.commit();
    }
}
