package nz.org.minolin.quake.util;

// utility class to keep track of navigation navItems between fragments
public class NavigationUtil {
    private static final String TAG = "NavigationUtil";
    private static NavigationUtil instance;

    public static final int NAV_POSITION_MENU_LEVEL2 = 1;
    public static final int NAV_POSITION_MENU_LEVEL3 = 2;
    public static final int NAV_POSITION_QUAKES_LEVEL2 = 3;
    public static final int NAV_POSITION_QUAKES_INTENSITY = NAV_POSITION_QUAKES_LEVEL2+1;
    public static final int NAV_POSITION_VOLCANOES_LEVEL2 = NAV_POSITION_QUAKES_LEVEL2+2;
    public static final int NAV_POSITION_LAST_LEVEL = NAV_POSITION_QUAKES_LEVEL2+3;
    public static final int NAV_POSITION_LEVEL1 = 0;

    public static final int NAV_ITEM_VOLCANOES_MAP = 1;
    public static final int NAV_ITEM_QUAKES_MAP = -11;
    public static final int NAV_ITEM_SHAKING = -10;

    private Integer[] mNavHistory = new Integer[NAV_POSITION_LAST_LEVEL+1]; // last entry stores the lastLevel index

    public static NavigationUtil getInstance() {
        synchronized(NavigationUtil.class) {
            if (instance == null) {
                instance = new NavigationUtil();
            }
        }
        return instance;
    }
    public Integer getNavHistory(int index) {
        Integer ret = null;
        if (index < mNavHistory.length) {
            ret = mNavHistory[index];
        }
        return ret;
    }
    public void resetNavHistory() {
        synchronized (mNavHistory){
            for (int i = 0;i < mNavHistory.length; ++i) {
                mNavHistory[i] = null;
            }
        }
    }
    public void setNavHistoryAtLevel(int level, Integer index) {
        synchronized (mNavHistory){
            if (level >= 0 && level < mNavHistory.length) {
                mNavHistory[level] = index;
                mNavHistory[NAV_POSITION_LAST_LEVEL] = level;
            }
        }
    }
}
