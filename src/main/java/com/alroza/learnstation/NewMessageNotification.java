package com.alroza.learnstation;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.alroza.soundwand.R;

/**
 * Helper class for showing and canceling new message
 * notifications.
 */
public class NewMessageNotification {

    /**
     * Used as the channel id, the channel name and the notification tag, so notify() and cancel()
     * always address the same single notification. Each new call replaces the previous one.
     */
    private static final String NOTIFICATION_TAG = "NewMessage";

    /**
     * Shows the notification, or updates a previously shown notification of
     * this type, with the given parameters.
     */
    public static void notify(final Context context, final String exampleString, final int number) {
        final Resources res = context.getResources();

        final String title ="test TItle";
        final String text ="text template";



        // Channels exist only from API 26. Recreating one with an existing id keeps the importance
        // the user chose, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager channelManager = (NotificationManager) context.
                    getSystemService(Context.NOTIFICATION_SERVICE);
            channelManager.createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_TAG, NOTIFICATION_TAG, NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The channel id must match the channel created above, or on API 26+ the notification is
        // not shown. The content intent uses request code 0, so each call updates the same
        // PendingIntent; FLAG_IMMUTABLE is required from API 31.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_TAG)

                // Set required fields, including the small icon, the
                // notification title, and text.
            .setDefaults(Notification.DEFAULT_ALL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(Notification.PRIORITY_DEFAULT)

                // Set ticker text (preview) information for this notification.
            .setTicker(exampleString)

                // Show a number. This is useful when stacking notifications of
                // a single type.
            .setNumber(number)


        .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))


                        // Automatically dismiss the notification when it is touched.
                .setAutoCancel(true);

        notify(context, builder.build());
    }

    /**
     * Posts with the tag and id 0, or with the tag's hashCode as id before tags existed. cancel()
     * uses the same pair to remove it.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static void notify(final Context context, final Notification notification) {
        final NotificationManager nm = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            nm.notify(NOTIFICATION_TAG, 0, notification);
        } else {
            nm.notify(NOTIFICATION_TAG.hashCode(), notification);
        }
    }

    /**
     * Cancels any notifications of this type previously shown using
     * {@link #notify(Context, String, int)}.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public static void cancel(final Context context) {
        final NotificationManager nm = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            nm.cancel(NOTIFICATION_TAG, 0);
        } else {
            nm.cancel(NOTIFICATION_TAG.hashCode());
        }
    }
}
