package nz.org.minolin.quake.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

/**
 * Checks on the device and the installed app: network, manufacturer, store version, first run.
 */
public class SystemServiceUtil {
    private static final String TAG = "SystemServiceUtil";
    /**
     * Stored in the NewsManager.MINOLIN_APP_DATA preferences file.
     */
    private static final String INSTALL_RECORDED_KEY = "install_recorded";

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null. This counts as offline.
        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network also counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True on a Samsung device running Android 8.0 (O) or later.
     */
    public static boolean isSamSungOAbove() {
        // The literal comes first, so a null MANUFACTURER gives false.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Looks up the store's current version in the background and, when it is newer than the
     * installed version, offers the update dialog. No dialog when offline or the lookup fails.
     */
    public static void checkAppVersion(final Activity activity) {
        if (!isOnline(activity)) {
            return;
        }
        final String installedVersion;
        try {
            // versionName may be null. compareVersions treats null as older than any version, so
            // then any store version offers the update.
            installedVersion = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "## checkAppVersion " + e);
            return;
        }
        new GooglePlayAppVersion(activity.getPackageName(), new GooglePlayAppVersion.Listener() {
            @Override
            public void result(String lastestVersion) {
                // The result arrives later. No dialog is shown for an activity that is closing.
                if (activity.isFinishing()) {
                    return;
                }
                // Example: store "1.10" against installed "1.9" compares 10 > 9 in the second part
                // and returns 1.
                if (compareVersions(lastestVersion, installedVersion) > 0) {
                    DialogUtil.showDialogForUpdate(activity);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Compares dotted version numbers part by part ("1.10" is newer than "1.9"); a missing part
     * counts as 0 and a part that is not a number compares as 0. A null version is older than any.
     */
    private static int compareVersions(String a, String b) {
        if (a == null || b == null) {
            // Both null give 0. Only a null a gives -1. Only a null b gives 1.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        // Trailing empty parts are dropped by split, so "1.2." compares like "1.2". "" becomes one
        // part, which parses as 0.
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? parsePart(pa[i]) : 0;
            int vb = i < pb.length ? parsePart(pb[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parsePart(String part) {
        try {
            // Only the leading digits are kept: "3-beta" gives 3. "beta", "-1" and a number past
            // int range all fail to parse and give 0.
            return Integer.parseInt(part.replaceAll("[^0-9].*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True on the first call after the app is installed, false from then on: the first call
     * records the install in the app's shared preferences.
     */
    public static boolean isNewInstall(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(NewsManager.MINOLIN_APP_DATA, Context.MODE_PRIVATE);
        // apply() writes in the background, but the in-memory value is set at once. A second call
        // in the same process already returns false.
        if (sharedPref.getBoolean(INSTALL_RECORDED_KEY, false)) {
            return false;
        }
        sharedPref.edit().putBoolean(INSTALL_RECORDED_KEY, true).apply();
        return true;
    }
}
