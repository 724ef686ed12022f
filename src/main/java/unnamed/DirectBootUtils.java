/*
 * Answers whether the current Android user is unlocked, treating every device below Nougat as
 * unlocked. isUserUnlocked checks the SDK level, then a volatile flag guarded by double-checked
 * locking, and only then queries UserManager through queryUserUnlocked, which retries once after a
 * NullPointerException. A true answer is cached for the life of the process; a false answer is
 * never cached, so later calls ask again.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;

public class DirectBootUtils {
    private static UserManager userManager;
    /**
     * Starts true below Nougat, so those devices never reach the query; once true it is never set
     * back to false.
     */
    private static volatile boolean unlockedCache = !isAtLeastNougat();

    private DirectBootUtils() {
    }

    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static boolean queryUserUnlocked(Context context) {
        int tryCount = 1;
        boolean unlocked = false;
        // At most two attempts: a NullPointerException clears the manager so the second pass
        // fetches it anew.
        while (tryCount <= 2) {
            if (userManager == null) {
                userManager = context.getSystemService(UserManager.class);
            }
            if (userManager == null) {
                return true;
            }
            try {
                // A user that is not running also counts as unlocked.
                unlocked = userManager.isUserUnlocked() || !userManager.isUserRunning(android.os.Process.myUserHandle());
                break;
            } catch (NullPointerException e) {
                Log.w("DirectBootUtils", "Failed to check if user is unlocked.", e);
                userManager = null;
                tryCount += 1;
            }
        }
        if (unlocked) {
            userManager = null;
        }
        return unlocked;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static boolean isUserUnlockedCached(Context context) {
        // First, check cache (fast)
        if (unlockedCache) {
            return true;
        }
        // Otherwise query the user unlocked state under a lock
        // (double-checked locking on the cached flag).
        synchronized (DirectBootUtils.class) {
            // Check the cache again in case another thread finished
            // the query while this one waited for the lock.
            if (unlockedCache) {
                return true;
            }
            final boolean userUnlocked = queryUserUnlocked(context);
            if (userUnlocked) {
                unlockedCache = true;
            }
            return userUnlocked;
        }
    }

    public static boolean isUserUnlocked(Context context) {
        if (!isAtLeastNougat() || isUserUnlockedCached(context)) {
            return true;
        }
        return false;
    }
}
