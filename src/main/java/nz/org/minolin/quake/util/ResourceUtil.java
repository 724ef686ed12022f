package nz.org.minolin.quake.util;

import android.content.Context;

import androidx.annotation.ArrayRes;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;

import java.util.Arrays;
import java.util.List;

import nz.org.minolin.quake.App;

public class ResourceUtil {

    private static Context getApplicationContext()
    {
        return App.getInstance().getApplicationContext();
    }

    @ColorInt
    public static int getColor(@ColorRes int resId) {
        return getApplicationContext().getResources().getColor(resId);
    }

    public static String getString(@StringRes int resId) {
        return getApplicationContext().getString(resId);
    }

    public static List<String> getStringList(@ArrayRes int resId) {
        return Arrays.asList(getApplicationContext().getResources().getStringArray(resId));
    }
}
