/*
 * Builds the launcher intent from the start.* properties and starts MainActivity with the servers
 * from StandIns. It then lets the main looper run until a wall-clock deadline. The screen is read
 * twice: its visible texts are printed depth first, and the decor view is drawn into a bitmap
 * written as a PNG.
 */
package nz.org.minolin.quake;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.fragment.QuakeDetailsFragment;

/**
 * The start command (see README): starts the app as Android does, App and then MainActivity from
 * a launcher intent, under Robolectric, with the stand-in servers from stubs/. Lets the main looper
 * run for a bounded time, prints the texts on the screen and writes a PNG of it.
 * System properties: start.tab (quakes, report, volcanoes, menu), start.publicId, start.seconds,
 * start.qualifiers (e.g. sw600dp-w1024dp-h768dp-land), start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String qualifiers = System.getProperty("start.qualifiers", "");
        // Qualifiers are set before the servers and the activity start, so the activity inflates
        // the matching layouts.
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        try (StandIns standIns = StandIns.start()) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
            String tab = System.getProperty("start.tab", "");
            if (!tab.isEmpty()) {
                // start.tab=volcanoes looks up R.id.nav_volcanoes; a name with no such id gives 0.
                intent.putExtra(MainActivity.INIT_PAGE_ITEM, RuntimeEnvironment.getApplication().getResources()
                        .getIdentifier("nav_" + tab, "id", RuntimeEnvironment.getApplication().getPackageName()));
            }
            String publicId = System.getProperty("start.publicId", "");
            if (!publicId.isEmpty()) {
                intent.putExtra(QuakeDetailsFragment.EXTRA_IN__PUBLIC_ID, publicId);
            }
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            // With the default of 5, the loop runs for 5000 ms of real time.
            long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 5L);
            while (System.currentTimeMillis() < end) {
                // Each pass moves the looper clock 100 ms, then sleeps 50 ms so background threads
                // can post their replies. Five seconds of real time gives at most about 100
                // passes.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            View decor = activity.getWindow().getDecorView();
            System.out.println("== texts on the screen");
            printTexts(decor);
            // The decor view must already be laid out, because createBitmap throws for a zero
            // width or height.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // The NATIVE graphics mode is what makes this draw real pixels.
            decor.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("start.png", "target/screen.png"));
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen written to " + png.getAbsolutePath());
        }
    }

    private static void printTexts(View view) {
        // Hidden subtrees, INVISIBLE as well as GONE, are skipped whole.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses are printed too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
