/*
 * Builds the settings screen from the preferences XML and attaches click handlers to some entries.
 * The notification entry opens the system notification page for this app, or its app details page
 * on older releases. The build info category holds the version entry and an entry showing the
 * UAirship channel id. That channel id entry is removed at first and comes back after the version
 * entry is tapped five times; tapping it copies the id to the clipboard. On resume the action bar
 * is set from the two-pane flag in the arguments and the navigation history is updated; on stop
 * the up arrow is turned off.
 */
package nz.org.minolin.quake.fragment;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.urbanairship.UAirship;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.util.NavigationUtil;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends PreferenceFragmentCompat {

    public final static String TAG = "SettingsFragment";
    private static final int REQUEST_CODE_ALERT_RINGTONE = 10009;
    private static final int REQUEST_CODE_QUIET_TIME = 100010;

    /**
     * Read from the arguments in onCreatePreferences and used in onResume to choose between the
     * second action bar title and the main action bar.
     */
    private boolean mTwoPaneView;
    /**
     * Counts taps on the version entry. Only the tap that brings it to exactly 5 re-adds the
     * channel id entry; taps 6, 7 and later push it past 5 and do nothing more.
     */
    private int egg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "## onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preferences must be inflated first, because every findPreference call below depends
        // on them.
        addPreferencesFromResource(R.xml.preferences);

        Preference channelsPref = findPreference("pref_notification_channels");
        if (channelsPref != null) {
            // ACTION_APP_NOTIFICATION_SETTINGS and EXTRA_APP_PACKAGE exist only from Android O, so
            // older releases fall back to the app details page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @TargetApi(Build.VERSION_CODES.O)
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                        startActivity(intent);
                        return true;
                    }
                });
            } else {
                channelsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // A "package:<name>" URI tells the details screen which app to show.
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        return true;
                    }
                });
            }
        }

        final PreferenceCategory category = (PreferenceCategory) findPreference("category_build_info");
        final Preference apid = findPreference("apid");
        // The summary is filled in before the entry is removed, so it already holds the channel id
        // when the version listener adds it back.
        apid.setSummary(UAirship.shared().getChannel().getId());
        // The entry stays reachable through the final local apid, which the version listener and
        // the copy listener both capture.
        category.removePreference(apid);

        final Preference version = findPreference("version");
        version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                egg+=1;
                // Tapping the version five times reveals the APID entry
                if (egg == 5) {
                    Log.i(TAG, "Displaying APID.");
                    category.addPreference(apid);
                }
                return true;
            }
        });

        // The build type is always "Release" and is formatted into the version title.
        String buildTypeString = "Release";
        version.setTitle(String.format(getString(R.string.preferences_build_info_format), buildTypeString));

        // If the package lookup throws, the exception is ignored and the version summary keeps its
        // value from the XML.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;
            version.setSummary(String.format(getString(R.string.preferences_version_format), versionName, versionCode));
        } catch (PackageManager.NameNotFoundException e) {
        }

        apid.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label is the entry's title and the copied text is its summary, which is
                // the channel id set above.
                ClipData clip = ClipData.newPlainText(apid.getTitle(), apid.getSummary());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity().getApplicationContext(), apid.getTitle() + " copied to clipboard.", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // When there are no arguments, mTwoPaneView keeps its default of false.
        Bundle extras = getArguments();
        if (extras != null) {
            mTwoPaneView = extras.getBoolean(QuakesListFragment.IS_TWO_PANE_VIEW);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();

            // In two-pane mode the title goes to the second action bar. Otherwise the main action
            // bar is used; its second argument, !mTwoPaneView, is always true in that branch.
            if (mTwoPaneView) {
                mainActivity.showSecondActionBarTitle(getResources().getString(R.string.settings), false, false);
            } else {
                mainActivity.setupActionBar(getResources().getString(R.string.settings), !mTwoPaneView, false, false);
            }

            // Stores 3 at menu level 2 and clears menu level 3 of the shared navigation history.
            NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_MENU_LEVEL2, 3);

            NavigationUtil.getInstance().setNavHistoryAtLevel(NavigationUtil.NAV_POSITION_MENU_LEVEL3, null);
        }
    }

    @Override
    public void onStop(){
        // The cast needs the host to be an AppCompatActivity that has a support action bar.
        super.onStop();
        ((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }
}
