/*
 * Receives boot and location-update broadcasts and keeps the near-my-location rule pointed at the
 * device's current area. On boot it asks App to check location updates again. On a location batch
 * it encodes each fix into a coarse tag. When that tag differs from the last one seen, it rewrites
 * the stored UA tags so the near-my-location rule carries the new tag. If no such rule is set,
 * location updates are stopped instead.
 */
package nz.org.minolin.quake.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nz.org.minolin.quake.App;
import nz.org.minolin.quake.R;
import nz.org.minolin.quake.domain.Rule;
import nz.org.minolin.quake.domain.UATag;

public class BackgroundLocationServiceBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static so it outlives each receiver instance while the process runs; a new process starts
     * over, so its first fix is always sent.
     */
    private static String lastUATag = "";

    /**
     * Rebuilds rules from all stored UA tags and swaps the first near-my-location rule for a copy
     * with the same intensity carrying uaTagCode. The re-encoded tag set is pushed back; nothing
     * is sent when no tags are stored or none decodes to such a rule.
     */
    private void updateRuleLocation(Context context, String uaTagCode) {
        // fetch all UATags
        Set<String> uaTags = UATag.getAllUATags();
        if (!uaTags.isEmpty()) {
            String TAG = context.getPackageName();
            Log.d(TAG, "BackgroundLocationServiceBroadcastReceiver Fetched UA tags=" + uaTags.toString());
            List<Rule> rules = new ArrayList<Rule>();
            for (String uaTag : uaTags) {
                rules.addAll(Rule.decode(uaTag, true));
            }
            // find NML rule and modify UATag with codetag - create new ruleList
            Rule nmlRule = null;
            for (Rule rule : rules) {
                if (rule.isNearMyLocation()) {
                    // Removing during the for-each works only because the loop breaks straight
                    // after, before the iterator advances again.
                    rules.remove(rule);
                    nmlRule = new Rule(rule.getIntensity(), uaTagCode, context.getString(R.string.near_my_location));
                    break;
                }
            }
            if (nmlRule != null) {
                // prepare codes to be sent to UA
                rules.add(nmlRule);
                // move to new location
                Set<String> newCodeTag = Rule.updateRuleTags(rules);
                Log.d(TAG, "BackgroundLocationServiceBroadcastReceiver sending to UA new tags" + newCodeTag.toString());
                UATag.updateUATags(newCodeTag);
            }
        }
    }


    @Override
    public void onReceive(final Context context, Intent intent) {
        String TAG = context.getPackageName();
        if (intent != null) {
            final String action = intent.getAction();
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                Log.d(TAG, "LocationService.onReceive BOOT_COMPLETED");
                // Start LocationService
                App.getInstance().checkLocationUpdates();
            } else if (LocationService.ACTION_PROCESS_UPDATES.equals(action)) {
                LocationResult result = LocationResult.extractResult(intent);
                Log.d(TAG, "##2 BackgroundLocationServiceBroadcastReceiver result:" + result);
                if (result != null) {
                    List<Location> locations = result.getLocations();
                    if(Rule.hasNearMyLocationRule()) {
                        for (Location l : locations) {
                            // Each coordinate is rounded to the nearest 0.5 degree, so longitude
                            // 174.76, latitude -36.85 gives 175.0e37.0s; fixes inside the same
                            // half-degree cell produce the same tag and are skipped.
                            String uaTagCode = LocationUtil.encodeLocationCoordinates(l.getLongitude(), l.getLatitude());
                            Log.d(TAG, "##3 BackgroundLocationServiceBroadcastReceiver Last UATag=" + lastUATag + ", newTag=" + uaTagCode);
                            if (uaTagCode.equals(lastUATag) == false) {
                                // check for near-my-location rule
                                lastUATag = uaTagCode;
                                updateRuleLocation(context, uaTagCode);
                            } else {
                                Log.d(TAG, "##3a BackgroundLocationServiceBroadcastReceiver Location unchanged:" + l.getLatitude() + "," + l.getLongitude());
                            }
                        }
                    } else {
                        // nothing to track
                        Log.d(TAG, "## 4 Stopping LocationService, no nearMyLocation aare set");
                        App.getInstance().stopLocationUpdates();
                    }
                }
            }
        }
    }
}
