/*
 * Hosts the app's bottom-navigation screens: it puts a master fragment in frame_container and,
 * when the layout includes frame_detail_view, a paired detail fragment beside it. onCreate sets
 * two-pane mode from whether that detail view exists, installs a custom action bar and selects a
 * starting item. Selecting an item runs loadNavigationItem, which builds the fragments and passes
 * them to loadFragment. The public setters let other code change the shared action bar, the detail
 * pane and the news badge. onSaveInstanceState stores the selected item and the master fragment
 * class, and onCreate reads them back when the activity is recreated.
 */
package nz.org.minolin.quake.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.fragment.HtmlFragment;
import nz.org.minolin.quake.fragment.MenuFragment;
import nz.org.minolin.quake.fragment.QuakeDetailsFragment;
import nz.org.minolin.quake.fragment.QuakesListFragment;
import nz.org.minolin.quake.fragment.ReportFragment;
import nz.org.minolin.quake.fragment.ShakingFragment;
import nz.org.minolin.quake.fragment.VolcanoesFragment;
import nz.org.minolin.quake.fragment.VolcanoesMapFragment;
import nz.org.minolin.quake.util.AppStoreReviewManager;
import nz.org.minolin.quake.util.NavigationUtil;
import nz.org.minolin.quake.util.NewsManager;
import nz.org.minolin.quake.util.SystemServiceUtil;

import androidx.core.content.ContextCompat;
import androidx.test.espresso.idling.CountingIdlingResource;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    static {
        // Runs once when the class loads, so vector drawables can be inflated from resources
        // through AppCompat before any activity view is built.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private static final String TAG = MainActivity.class.getName();
    /**
     * Key for a fragment class name, used both in saved state and in the arguments given to
     * QuakesListFragment.
     */
    public static final String LAST_FRAGMENT = "last_fragment";
    /**
     * Key for a bottom-navigation menu item id, read from saved state or from the launch intent.
     */
    public static final String INIT_PAGE_ITEM = "init_page_item";

    /**
     * True only when the inflated layout has frame_detail_view; set once in onCreate and checked
     * by most methods here.
     */
    private boolean twoPaneView;
    private BottomNavigationView mBottomNavigation;
    private TextView toolbarTitle;
    /**
     * Class name forwarded to QuakesListFragment under LAST_FRAGMENT; onCreate resets it to null
     * and restores it only in the cases it accepts.
     */
    private String lastMasterFragment;
    /**
     * Null unless setIdlingResource is called, which makes setIdling4Testing do nothing.
     */
    private CountingIdlingResource mIdlingResource;
    private NewsManager mNewsManager;

    /**
     * The margin is in pixels; the cast assumes the title sits in a RelativeLayout and would throw
     * otherwise.
     */
    private void adjustActionbarTitlePosition(int margin) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toolbarTitle.getLayoutParams();
        layoutParams.setMarginEnd(margin);
        toolbarTitle.setLayoutParams(layoutParams);
    }

    /**
     * Changes the title only in single-pane mode. Without a back button the end margin is 40; with
     * one it equals the action bar height. In two-pane mode neither the Up arrow nor the margin
     * changes.
     */
    private void alignActionbarTitlePosition(boolean backButton) {
        if (!twoPaneView) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(backButton);
            if (!backButton) {
                adjustActionbarTitlePosition(40);
            } else {
                int margin = getSupportActionBar().getHeight();
                // The height reads 0 before the first layout pass, so the margin is then applied
                // from a one-shot layout listener instead.
                if (margin > 0) {
                    adjustActionbarTitlePosition(margin);
                } else {
                    // Wait for layout until the action bar reports its inset
                    ViewTreeObserver observer = toolbarTitle.getViewTreeObserver();
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself first so it runs only once; left
                            // attached, it would reapply the margin on every later layout.
                            toolbarTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int margin = getSupportActionBar().getHeight();
                            adjustActionbarTitlePosition(margin);
                        }
                    });
                }
            }
        }

    }

    /**
     * In single-pane mode, removes a fragment still registered under frame_detail_view. This can
     * happen when state saved from a two-pane layout is restored into a layout without that
     * container. executePendingTransactions makes the removal happen now rather than later.
     */
    private void checkDetailedFragments() {
        if (!twoPaneView) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_detail_view);
            if (fragment != null) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
                fm.executePendingTransactions();
            }
        }

    }

    /**
     * Returns false only for a null master fragment. Otherwise it clears the back stack in
     * single-pane mode, swaps the master (tagged with its class name), shows or hides the detail
     * pane, and sets the allowed orientations.
     */
    private boolean loadFragment(Fragment fragment, Fragment detailFragment) {
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            int count = fm.getBackStackEntryCount();
            // Pops one entry per existing back stack entry, so a newly chosen tab starts with no
            // history. This is skipped in two-pane mode and before the activity reaches CREATED.
            if (getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.CREATED) && !twoPaneView) {
                while (count > 0) {
                    fm.popBackStack();
                    count--;
                }
            }
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.frame_container, fragment, fragment.getClass().getName());
            ft.commit();

            View view = findViewById(R.id.frame_detail_view);
            // The view is null in single-pane layouts, so a detailFragment passed there is
            // ignored.
            if (view != null) {
                if (detailFragment != null) {
                    FragmentTransaction detailTransaction = fm.beginTransaction();
                    detailTransaction.replace(R.id.frame_detail_view, detailFragment, detailFragment.getClass().getName());
                    detailTransaction.commit();
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
            // Single-pane always locks to portrait. Two-pane locks to portrait only for
            // ReportFragment, so a two-pane QuakesListFragment gives false and can rotate freely.
            setDeviceOrientation(!twoPaneView || fragment instanceof ReportFragment);
            return true;
        }
        return false;

    }

    private void showInfoButton(boolean visible) {
        Log.d(TAG,"## showInfoButton " + visible);

        ImageButton info = (ImageButton) findViewById(R.id.infoButton);
        if(info != null) {
            info.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void showShareButton(boolean visible) {
        Log.d(TAG,"## showShareButton " + visible);

        ConstraintLayout share = (ConstraintLayout) findViewById(R.id.share_button_layout);
        if(share != null) {
            share.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onStart() {
        // Runs before super.onStart so that a leftover detail fragment is gone before the
        // fragments are started.
        checkDetailedFragments();
        super.onStart();
        AppStoreReviewManager.incrementAppRuns(getApplicationContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
        NavigationUtil.getInstance().resetNavHistory();
    }

    public int getCurrentNavItem() {
        return mBottomNavigation.getSelectedItemId();
    }

    /**
     * Any id not matched below, including nav_quakes, falls to the default quakes list. In
     * two-pane mode the detail fragment gets the same arguments and is registered as the master's
     * selection listener. The result goes back to the navigation listener.
     */
    public boolean loadNavigationItem(int itemId){
        Fragment masterFragment = null;
        Fragment detailFragment = null;
        Bundle bundle = new Bundle();
        bundle.putBoolean(QuakesListFragment.IS_TWO_PANE_VIEW, twoPaneView);
        switch (itemId) {
            default:
                bundle.putString(LAST_FRAGMENT, lastMasterFragment);
                masterFragment = Fragment.instantiate(MainActivity.this, QuakesListFragment.class.getName(), bundle);
                if(twoPaneView) {
                    detailFragment = Fragment.instantiate(MainActivity.this, QuakeDetailsFragment.class.getName(), bundle);
                    ((QuakesListFragment)masterFragment).setOnQuakesSelectListener((QuakeDetailsFragment)detailFragment);
                }
                break;
            case R.id.nav_report:
                // Built directly without the bundle, so it receives neither the two-pane flag nor
                // LAST_FRAGMENT.
                masterFragment = new ReportFragment();
                break;
            case R.id.nav_volcanoes:
                masterFragment = (VolcanoesFragment) Fragment.instantiate(MainActivity.this, VolcanoesFragment.class.getName(), bundle);
                if(twoPaneView) {
                    detailFragment = Fragment.instantiate(MainActivity.this, VolcanoesMapFragment.class.getName(), bundle);
                    ((VolcanoesFragment)masterFragment).setOnVolcanoesSelectListener((VolcanoesMapFragment)detailFragment);
                }
                break;
            case R.id.nav_menu:
                masterFragment = Fragment.instantiate(MainActivity.this, MenuFragment.class.getName(), bundle);
                break;
        }
        return loadFragment(masterFragment, detailFragment);
    }

    /**
     * Creates the manager lazily with the activity as context. checkForNewsUpdate instead uses the
     * application context, and whichever of the two runs first decides the context the shared
     * instance keeps.
     */
    public NewsManager getNewsManager() {
        if (mNewsManager == null) {
            mNewsManager = new NewsManager(this);
        }
        return mNewsManager;
    }

    public void checkForNewsUpdate() {
        if (mNewsManager == null) {
            mNewsManager = new NewsManager(getApplicationContext());
        }
        // When the check finishes, the new post count becomes the bottom-navigation badge.
        NewsManager.OnNewsCheckFinishCallback callback = new NewsManager.OnNewsCheckFinishCallback() {
            @Override
            public void onCheckFinish(int newPostCount) {
                setNewsBadgeNumber(newPostCount);
            }
        };
        mNewsManager.checkForNewsUpdate(callback);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackStackChanged() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(SystemServiceUtil.isSamSungOAbove()){
            setTheme(R.style.AppThemeSamsung);
        } else {
            setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        twoPaneView = (findViewById(R.id.frame_detail_view) != null) ;
        Log.d(TAG, "## onCreate twoPaneView " + twoPaneView);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar);

        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(upArrow);

        toolbarTitle = (TextView) findViewById(R.id.actionBarTitle);

        getSupportFragmentManager().addOnBackStackChangedListener(this);
        ImageButton backButton = (ImageButton) findViewById(R.id.actionBarTitle2Back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        mBottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_nav);
        setBottomNavigationMenuIcons(mBottomNavigation);

        BottomNavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener
                = new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                return loadNavigationItem(item.getItemId());
            }
        };

        mBottomNavigation.setOnNavigationItemSelectedListener(navigationItemSelectedListener);
        setLastMasterFragment(null);
        int itemId = -1;
        if (savedInstanceState != null) {
            // On recreation, saved state is reused only in two-pane mode or when the saved master
            // was HtmlFragment. In other cases itemId stays -1 and the quakes tab is chosen.
            if (twoPaneView || HtmlFragment.class.getName().equals(savedInstanceState.getString(LAST_FRAGMENT))) {
                lastMasterFragment = savedInstanceState.getString(LAST_FRAGMENT);
                itemId = savedInstanceState.getInt(INIT_PAGE_ITEM);
                // A restored menu tab returns early, which skips selecting an item, the news check
                // and the version check.
                if(itemId == R.id.nav_menu) {
                    return;
                }
            }
        } else {
            if (getIntent() != null) {
                itemId = getIntent().getIntExtra(INIT_PAGE_ITEM, -1);
                // The extra is removed after reading so the requested page is used only once.
                getIntent().removeExtra(INIT_PAGE_ITEM);
            }
        }
        // Example: an intent without INIT_PAGE_ITEM yields -1, which becomes nav_quakes.
        itemId = itemId == -1 ? R.id.nav_quakes : itemId;
        mBottomNavigation.setSelectedItemId(itemId);
        checkForNewsUpdate();
        SystemServiceUtil.checkAppVersion(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(INIT_PAGE_ITEM, mBottomNavigation.getSelectedItemId());
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (fragment != null) {
            outState.putString(LAST_FRAGMENT, fragment.getClass().getName());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets each tab's icon from a drawable; an item or drawable that is not found is skipped.
     */
    public void setBottomNavigationMenuIcons(BottomNavigationView bottomNavigationView) {
        Menu menu = bottomNavigationView.getMenu();
        MenuItem report = menu.findItem(R.id.nav_report);
        MenuItem quakes = menu.findItem(R.id.nav_quakes);
        MenuItem volcano = menu.findItem(R.id.nav_volcanoes);
        MenuItem menuItem = menu.findItem(R.id.nav_menu);

        Drawable reportIcon = getResources().getDrawable(R.drawable.icon_report);
        Drawable quakesIcon = getResources().getDrawable(R.drawable.icon_quakes);
        Drawable volcanoIcon = getResources().getDrawable(R.drawable.icon_volcano);
        Drawable menuIcon = getResources().getDrawable(R.drawable.icon_menu);
        if (report != null && reportIcon != null) report.setIcon(reportIcon);
        if (quakes != null && quakesIcon != null) quakes.setIcon(quakesIcon);
        if (volcano != null && volcanoIcon != null) volcano.setIcon(volcanoIcon);
        if (menuItem != null && menuIcon != null) menuItem.setIcon(menuIcon);
    }

    public void setDeviceOrientation(boolean portraitOnly) {
        // SENSOR_PORTRAIT allows either portrait direction, while FULL_SENSOR allows all four
        // orientations.
        setRequestedOrientation(portraitOnly ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    /**
     * With no idling resource set, calls do nothing. When one is set, true calls increment() and false
     * calls decrement().
     */
    public void setIdling4Testing(boolean busy) {
        // Each true call needs a later false call before the resource can report idle again.
        if (mIdlingResource != null) {
            if(busy) {
                mIdlingResource.increment();
            } else {
                mIdlingResource.decrement();
            }
        }
    }

    public void setIdlingResource(CountingIdlingResource idlingResource) {
        mIdlingResource = idlingResource;
    }

    public void setLastMasterFragment(String lastMasterFragment) {
        this.lastMasterFragment = lastMasterFragment;
    }

    public void setNewsBadgeNumber(int number) {
        // Reaches into the view's internals: child 0 is the menu view and its child 3 is the
        // fourth tab. The badge view is added to that tab.
        com.google.android.material.bottomnavigation.BottomNavigationMenuView bottomMenu = (com.google.android.material.bottomnavigation.BottomNavigationMenuView) mBottomNavigation.getChildAt(0);
        com.google.android.material.bottomnavigation.BottomNavigationItemView infoItem = (com.google.android.material.bottomnavigation.BottomNavigationItemView) bottomMenu.getChildAt(3);

        TextView badgeContent = (TextView) infoItem.findViewById(R.id.badge_text_view);
        // The first positive count inflates badge_view as a 60x60 pixel panel near the top of the
        // tab. Later calls reuse its text view, hiding it for 0. A count of 0 with no badge yet
        // adds nothing.
        if (badgeContent == null) {
            if (number > 0) {
                View newsPanel = LayoutInflater.from(this).inflate(R.layout.badge_view, bottomMenu, false);
                TextView newsNumbers = (TextView) newsPanel.findViewById(R.id.badge_text_view);
                newsNumbers.setText(Integer.toString(number));
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(60, 60);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                layoutParams.topMargin = 10;
                layoutParams.leftMargin = 40;
                infoItem.addView(newsPanel, layoutParams);
            }
        } else {
            if (number == 0) {
                badgeContent.setVisibility(View.GONE);
            } else {
                badgeContent.setText(Integer.toString(number));
                badgeContent.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Used to set the main title, back arrow and title margin, and the info and share buttons in
     * one call.
     */
    public void setupActionBar(String title, boolean backButton, boolean showInfoButton, boolean showShareButton) {
        Log.d(TAG,"##  setupActionBar backButton " + backButton);

        toolbarTitle.setText(title);
        alignActionbarTitlePosition(backButton);
        showInfoButton(showInfoButton);
        showShareButton(showShareButton);
    }

    /**
     * Has no effect in single-pane layouts, which lack the detail container.
     */
    public void showDetailView(boolean visible) {
        View view = findViewById(R.id.frame_detail_view);
        if(view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showReportOnShaking() {
        BottomNavigationView bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_nav);
        // Selects the second menu item first. If this changes the selection, the listener loads
        // that item's fragment, and the ShakingFragment loaded next replaces it. The title is set
        // last so the shaking title is the one shown.
        bottomNavigation.setSelectedItemId((bottomNavigation.getMenu().getItem(1)).getItemId());
        String title = getString(R.string.title_shaking);
        loadFragment(new ShakingFragment(), null);
        toolbarTitle.setText(title);
    }

    /**
     * A null title hides the secondary title bar. Otherwise the bar is shown with its own text and
     * an optional back button. The info button visibility is applied in both cases.
     */
    public void showSecondActionBarTitle(String title, boolean backButton, boolean infoButton) {
        toolbarTitle.requestLayout();

        View actionBarTitle2View = findViewById(R.id.actionBarTitle2View);
        if(actionBarTitle2View != null) {
            if (title == null) {
                actionBarTitle2View.setVisibility(View.GONE);
            } else {
                actionBarTitle2View.setVisibility(View.VISIBLE);
                ImageButton backButtonView = (ImageButton) findViewById(R.id.actionBarTitle2Back);
                backButtonView.setVisibility(backButton ? View.VISIBLE : View.GONE);

                TextView titleTextView = (TextView) findViewById(R.id.actionBarTitle2Text);
                titleTextView.setText(title);
            }
        }
        showInfoButton(infoButton);
    }
}
