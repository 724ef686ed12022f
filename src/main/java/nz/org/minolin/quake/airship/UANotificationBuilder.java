/*
 * Builds the app's own push notifications for Airship. onCreateNotificationArguments picks a
 * channel id from the message (news, volcano bulletin, otherwise quake) and a notification id.
 * onCreateNotification then calls createNotification, which maps the push bundle to a MainActivity
 * intent via createIntentForNotificationBuilder and wraps that intent in a task-stack
 * PendingIntent. A bundle that maps to no screen yields null, which becomes a cancelled result, so
 * nothing is shown. The channel is chosen twice, once for the arguments and again for the builder,
 * so the two if-chains must stay in step.
 */
package nz.org.minolin.quake.airship;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.AirshipNotificationProvider;
import com.urbanairship.push.notifications.NotificationArguments;
import com.urbanairship.push.notifications.NotificationResult;

import nz.org.minolin.quake.App;
import nz.org.minolin.quake.R;
import nz.org.minolin.quake.activity.MainActivity;
import nz.org.minolin.quake.fragment.NewsFragment;
import nz.org.minolin.quake.fragment.QuakeDetailsFragment;
import nz.org.minolin.quake.fragment.VolcanoesFragment;
import nz.org.minolin.quake.util.ResourceUtil;

public class UANotificationBuilder extends AirshipNotificationProvider  {
    static public final String PREF_NOTIFICATION_SOUND = "pref_notification_sound";
    private static final String TAG = UANotificationBuilder.class.getSimpleName();

    public UANotificationBuilder(Context context, AirshipConfigOptions configOptions) {
        super(context, configOptions);
    }

    private Intent createIntentForNotificationBuilder(Context context, Bundle extra) {
        Intent intent = null;
        if(extra != null) {
            if(extra.get(UAReceiver.EXTRA_LINK) != null) {
                String linkType = null;
                String linkVal = null;
                String extraLink = extra.get(UAReceiver.EXTRA_LINK).toString();
                String[] linkInfo = extraLink.split(UAReceiver.EXTRA_LINK_SEPARATOR);
                // A link made only of the separator splits to an empty array, because trailing
                // empty strings are dropped, so this check leaves intent null.
                if(linkInfo.length > 0) {
                    linkType = linkInfo[0];
                    if(linkInfo.length > 1) {
                        linkVal = linkInfo[1];
                    }
                    if (UAReceiver.EXTRA_LINK_VOLCANO.equals(linkType)) {
                        intent = new Intent(context, MainActivity.class);
                        intent.putExtra(MainActivity.INIT_PAGE_ITEM, R.id.nav_volcanoes);
                        // The volcano id extra is optional, whereas the news title is put even
                        // when it is null.
                        if (linkVal != null) {
                            intent.putExtra(VolcanoesFragment.EXTRA_IN_VOLC_ID, linkVal);
                        }
                    } else if (UAReceiver.EXTRA_LINK_NEWS.equals(linkType)) {
                        intent = new Intent(context, MainActivity.class);
                        intent.putExtra(MainActivity.INIT_PAGE_ITEM, R.id.nav_menu);
                        intent.putExtra(NewsFragment.EXTRA_NEWS_TITLE, linkVal);
                    }
                }
            } else if(extra.get(UAReceiver.EXTRA_EARTHQUAKE_PUBLIC_ID) != null) {
                // toString lets a non-string value under publicid still open the quake details
                // page.
                String publicID= extra.get(UAReceiver.EXTRA_EARTHQUAKE_PUBLIC_ID).toString();
                intent = new Intent(context, MainActivity.class);
                intent.putExtra(MainActivity.INIT_PAGE_ITEM, R.id.nav_quakes);
                intent.putExtra(QuakeDetailsFragment.EXTRA_IN__PUBLIC_ID, publicID);
            }
        }

        return intent;
    }

    /**
     * Uses the application context from App rather than a context passed in by Airship.
     */
    private Notification createNotification(PushMessage message, int notificationId) {
        Context context = App.getInstance().getApplicationContext();
        Bundle extra = message.getPushBundle();

        Intent intent = createIntentForNotificationBuilder(context, extra);
        if(intent != null) {
            TaskStackBuilder tsb = TaskStackBuilder.create(context);
            // Adds MainActivity with its declared parent stack, so Back from the opened screen
            // follows that stack.
            tsb.addNextIntentWithParentStack(intent);

            // The notification id as request code gives each notification its own PendingIntent,
            // so a later push does not replace an earlier one's extras.
            PendingIntent pendingIntent = tsb.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder;
            // Same choice as onCreateNotificationArguments: an absent or unknown channel falls
            // back to the quake channel.
            if(UAReceiver.PUSH_CHANNEL_ID_NEWS.equals(message.getNotificationChannel())) {
                builder = new NotificationCompat.Builder(context, UAReceiver.PUSH_CHANNEL_ID_NEWS);
            } else if(UAReceiver.PUSH_CHANNEL_ID_VAB.equals(message.getNotificationChannel())) {
                builder = new NotificationCompat.Builder(context, UAReceiver.PUSH_CHANNEL_ID_VAB);
            } else {
                builder = new NotificationCompat.Builder(context, UAReceiver.PUSH_CHANNEL_ID_QUAKE);
            }

            // The title is always the app name. The alert is used both as the collapsed text and
            // as the expanded big text.
            builder.setContentTitle(ResourceUtil.getString(R.string.app_name));
            builder.setContentText(message.getAlert());
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(message.getAlert());
            builder.setStyle(style);
            builder.setSmallIcon(R.drawable.ic_launcher_small);
            // The launcher bitmap is decoded again for every notification built.
            builder.setLargeIcon(BitmapFactory.decodeResource(App.getInstance().getApplicationContext().getResources(), R.drawable.icon_launcher));
            builder.setContentIntent(pendingIntent);
            // Auto-cancel removes the notification once it is tapped.
            builder.setAutoCancel(true);

            return builder.build();
        }
        // A push that maps to no screen yields null, and the post is cancelled.
        return null;
    }

    @Override
    public NotificationResult onCreateNotification(Context context, NotificationArguments arguments) {
        Notification notification = createNotification(arguments.getMessage(), arguments.getNotificationId());
        return notification != null ? NotificationResult.notification(notification) : NotificationResult.cancel();
    }

    @Override
    public NotificationArguments onCreateNotificationArguments(Context context, PushMessage message) {
        // Quake is the default, so any message without a news or volcano bulletin channel is
        // posted on the quake channel.
        String channel = UAReceiver.PUSH_CHANNEL_ID_QUAKE;
        if(UAReceiver.PUSH_CHANNEL_ID_NEWS.equals(message.getNotificationChannel())) {
            channel = UAReceiver.PUSH_CHANNEL_ID_NEWS;
        } else if(UAReceiver.PUSH_CHANNEL_ID_VAB.equals(message.getNotificationChannel())) {
            channel = UAReceiver.PUSH_CHANNEL_ID_VAB;
        }

        NotificationArguments.Builder builder = NotificationArguments.newBuilder(message);
        builder.setNotificationChannelId(channel);
        // The message's notification tag, paired with an id from the inherited getNextId, is the
        // id createNotification later uses as the PendingIntent request code.
        builder.setNotificationId(message.getNotificationTag(), getNextId(context, message));
        return builder.build();
    }

    @Override
    protected NotificationCompat.Builder onExtendBuilder(Context context, NotificationCompat.Builder builder, NotificationArguments arguments) {
        return super.onExtendBuilder(context, builder, arguments);
    }
}
