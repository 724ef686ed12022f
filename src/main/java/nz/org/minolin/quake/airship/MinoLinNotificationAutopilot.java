/*
 * Configures the Airship SDK at startup from the app's manifest meta-data. Once Airship is ready,
 * it installs the custom notification provider, registers three notification channels and one
 * listener object, and seeds default subscription tags. createAirshipConfigOptions is expected to
 * run before onAirshipReady: it stores the context and the built options in fields, and
 * onAirshipReady passes both to UANotificationBuilder. If the meta-data lookup throws, the
 * superclass defaults are returned and mConfigOptions stays null. initPushNotification runs last,
 * after every listener is attached.
 */
package nz.org.minolin.quake.airship;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;
import com.urbanairship.push.notifications.NotificationChannelCompat;

import java.util.HashSet;
import java.util.Set;

import nz.org.minolin.quake.App;
import nz.org.minolin.quake.R;
import nz.org.minolin.quake.domain.Rule;
import nz.org.minolin.quake.domain.RuleLocation;
import nz.org.minolin.quake.domain.UATag;
import nz.org.minolin.quake.enums.Intensity;
import nz.org.minolin.quake.util.SystemServiceUtil;

import androidx.core.content.ContextCompat;

public class MinoLinNotificationAutopilot extends Autopilot {
    private static final String TAG = MinoLinNotificationAutopilot.class.getCanonicalName();
    /**
     * Set in createAirshipConfigOptions; onAirshipReady substitutes the application context when
     * it is still null.
     */
    private Context mContext;
    /**
     * Stays null when the package lookup throws, and that null is what onAirshipReady hands to
     * UANotificationBuilder.
     */
    private AirshipConfigOptions mConfigOptions;

    @Override
    public AirshipConfigOptions createAirshipConfigOptions(Context context) {
        mContext = context;
        // Load the Airship settings from the application meta-data
        try {
            // ai.metaData is null when the manifest declares no meta-data, so the keys below must
            // be present there. A missing string key reads as null, and a missing ua_isProduction
            // reads as false, which selects the development key pair.
            ApplicationInfo ai = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle miscData = ai.metaData;
            boolean inProduction = miscData.getBoolean("ua_isProduction");
            String fcmSenderID = miscData.getString("ua_fcmSender");
            String productionAppKey = miscData.getString("ua_productionAppKey");
            String productionAppSecret = miscData.getString("ua_productionAppSecret");
            String developmentAppKey = miscData.getString("ua_devAppKey");
            String developmentAppSecret = miscData.getString("ua_devAppSecret");
            AirshipConfigOptions.Builder builder = new AirshipConfigOptions.Builder();
            // FCM is the only transport allowed, so the sender id set next is what registration
            // relies on.
            builder.setAllowedTransports(new String[]{"FCM"});//enable fcm transport
            builder.setFcmSenderId(fcmSenderID);//set fcm sender id
            builder.setInProduction(inProduction);//enables production messaging
            builder.setNotificationAccentColor(ContextCompat.getColor(context, R.color.darkblue));//set the app notification accent colour
            builder.setNotificationIcon(R.drawable.icon_launcher);

            // Only the key pair for the chosen mode is set; the other pair is left unset on the
            // builder.
            if (inProduction) {
                builder.setProductionAppKey(productionAppKey);
                builder.setProductionAppSecret(productionAppSecret);
            } else {
                builder.setDevelopmentAppKey(developmentAppKey);
                builder.setDevelopmentAppSecret(developmentAppSecret);
            }

            // Notification channels exist only from API 26, so the default channel is set only on
            // those devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                builder.setNotificationChannel(UAReceiver.PUSH_CHANNEL_ID_QUAKE);
            }
            mConfigOptions = builder.build();
            return mConfigOptions;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(MinoLinNotificationAutopilot.class.getName(), "## " + e.getMessage());
        }
        // Reached only after NameNotFoundException.
        return super.createAirshipConfigOptions(context);
    }

    @Override
    public void onAirshipReady(UAirship airship) {
        // Covers the case where createAirshipConfigOptions did not run on this instance, so the
        // provider still gets a usable context.
        if(mContext == null) {
            mContext = App.getInstance().getApplicationContext();
        }
        // Replaces Airship's default provider, so UANotificationBuilder decides each
        // notification's content, channel and tap target.
        airship.getPushManager().setNotificationProvider(new UANotificationBuilder(mContext, mConfigOptions));

        // create channels
        NotificationChannelCompat quakeChannel = new NotificationChannelCompat(UAReceiver.PUSH_CHANNEL_ID_QUAKE, UAReceiver.PUSH_CHANNEL_NAME_QUAKE, NotificationManager.IMPORTANCE_DEFAULT);
        NotificationChannelCompat newsChannel = new NotificationChannelCompat(UAReceiver.PUSH_CHANNEL_ID_NEWS, UAReceiver.PUSH_CHANNEL_NAME_NEWS, NotificationManager.IMPORTANCE_DEFAULT);
        NotificationChannelCompat vabChannel = new NotificationChannelCompat(UAReceiver.PUSH_CHANNEL_ID_VAB, UAReceiver.PUSH_CHANNEL_NAME_VAB, NotificationManager.IMPORTANCE_DEFAULT);
        // All three channels use default importance. Their ids are the same constants
        // UANotificationBuilder chooses between for each message.
        airship.getPushManager().getNotificationChannelRegistry().createNotificationChannel(quakeChannel);
        airship.getPushManager().getNotificationChannelRegistry().createNotificationChannel(newsChannel);
        airship.getPushManager().getNotificationChannelRegistry().createNotificationChannel(vabChannel);

        // Turns user notifications on unconditionally; updateRegistration then sends the changed
        // state to Airship.
        airship.getPushManager().setUserNotificationsEnabled(true);
        airship.getChannel().updateRegistration();

        // Lets the device's tags be registered with Airship, which the tag seeding in
        // initPushNotification depends on.
        airship.getChannel().setChannelTagRegistrationEnabled(true);

        // One UAReceiver instance serves as the push, token, notification and channel listener.
        UAReceiver receiver = new UAReceiver();
        airship.getPushManager().addPushListener(receiver);
        airship.getPushManager().addPushTokenListener(receiver);
        airship.getPushManager().setNotificationListener(receiver);
        airship.getChannel().addChannelListener(receiver);

        initPushNotification();
    }

    /**
     * Acts only when the device is online and no UA tags are stored yet. In that case the stored
     * rule locations are always cleared, but the default tag set is written only on a new install:
     * a moderate-intensity all-locations rule plus the news and volcano tags.
     */
    private void initPushNotification() {
        if(SystemServiceUtil.isOnline(mContext) && UATag.getAllUATags().size() == 0) {
            RuleLocation.clearLocationsInDB();
            if(SystemServiceUtil.isNewInstall(mContext)) {
                // Add [ALL] in preference so that UA-Tag can be configured until user customise manually in preference
                String allLocations = "all_locations";
                // This leaves "all_locations" unchanged, since it is already lower case and has no
                // spaces.
                String encLoc = allLocations.toLowerCase().replace(" ", "_");
                Rule defaultRule = new Rule(Intensity.Moderate, encLoc, allLocations);
                Set<String> newTags = new HashSet<String>();
                newTags.add(defaultRule.encode());
                newTags.add(UAReceiver.EXTRA_LINK_NEWS);
                newTags.add(UAReceiver.EXTRA_LINK_VOLCANO);
                UATag.updateUATags(newTags);
            }
        }
    }
}
