package nz.org.minolin.quake;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.urbanairship.UAirship;

import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.location.LocationService;
import nz.org.minolin.quake.network.FeltReporter;
import nz.org.minolin.quake.sqlite.AppDB;
import nz.org.minolin.quake.util.NavigationUtil;

/** Test helpers: start MainActivity as the launcher does, run the main looper, read and tap the screen. */
final class Ui {
    private Ui() {
    }

    /**
     * Each test is a fresh process to the app, but the JVM keeps the app's process-wide singletons
     * (holding an earlier test's application): clears them.
     */
    static void freshProcess() throws Exception {
        // Lands the Airship singleton, so the next test's application can take off anew.
        UAirship.land();
        NavigationUtil.getInstance().resetNavHistory();
        // A static field of the class's own type is taken as its single instance and set to null;
        // static fields of other types keep their values.
        for (Class<?> c : new Class<?>[]{LocationService.class, AppDB.class, FeltReporter.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    // Needed for private fields; a static final field would still throw
                    // IllegalAccessException on set.
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    static MainActivity launch(Intent extras) {
        // setup() takes the activity through create, start, resume and visible, as a launch does.
        return Robolectric.buildActivity(MainActivity.class, launcher(extras)).setup().get();
    }

    /** The launcher's intent for MainActivity, with the extras. */
    static Intent launcher(Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    /** The screen shown in the main pane. */
    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Taps the row of the Menu list at the position. */
    static void tapMenuRow(MainActivity activity, int position) {
        ListView menu = activity.findViewById(R.id.menuList);
        // getChildAt counts laid-out rows, not adapter positions, so this holds only while the row
        // is on screen with the list at its top; otherwise another row or null is passed.
        menu.performItemClick(menu.getChildAt(position), position, menu.getItemIdAtPosition(position));
        idle(300);
    }

    /** Starts the app and opens Menu → Notifications, the notification rules list. */
    static MainActivity openNotificationRules() {
        MainActivity activity = launch(null);
        idle(200);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_menu);
        idle(200);
        tapMenuRow(activity, 1);
        return activity;
    }

    /** On the rule screen: taps a select row, then the option at the position in its bottom sheet. */
    static void pickRuleOption(MainActivity activity, int selectId, int position) {
        activity.findViewById(selectId).performClick();
        idle(200);
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.rule_property_select_list);
        // No row view is passed, so the position and id alone must select the option.
        options.performItemClick(null, position, position);
        idle(200);
    }

    /** The loading progress dialog has been shown and is gone again. */
    static boolean loadingDone() {
        // Looks only at the latest dialog: one shown after the progress dialog takes its place,
        // and with no dialog yet the answer is false.
        Dialog progress = ShadowDialog.getLatestDialog();
        return progress != null && !progress.isShowing();
    }

    /** The map of the screen, once it is ready. */
    static GoogleMap map(Fragment screen) {
        SupportMapFragment mapFragment = (SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        // waitFor runs the main looper between checks, so a callback posted there can arrive.
        mapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        assertTrue(waitFor(() -> map[0] != null));
        return map[0];
    }

    /** Taps the map of the screen where the place is drawn; gives the texts of the info window then shown. */
    static List<String> tapMap(Fragment screen, LatLng place) {
        Point point = map(screen).getProjection().toScreenLocation(place);
        View view = screen.getChildFragmentManager().findFragmentById(R.id.map).getView();
        long time = SystemClock.uptimeMillis();
        // Down and up at the same point, with one down time and 50 ms apart, make a single tap
        // rather than a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        idle(200);
        return texts(view);
    }

    /** Runs the main looper, letting background threads (Volley, AsyncTask) work meanwhile. */
    static void idle(long millis) {
        // Counted in wall-clock time. Each pass moves the looper clock 100 ms and sleeps 30 ms, so
        // idle(300) makes at most about ten passes and may move the looper clock about 1 s. Even
        // idle(0) makes one pass.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds; false when it still fails after 20 s. */
    static boolean waitFor(BooleanSupplier condition) {
        // 20 s of wall-clock time, not looper time; the condition is checked on the test thread
        // after each looper pass.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep();
        }
        return false;
    }

    /** The texts of the visible TextViews under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible hides its whole subtree; buttons and edit fields are
        // TextViews and give texts too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the loops go on, and later sleeps then return at once.
            Thread.currentThread().interrupt();
        }
    }
}
