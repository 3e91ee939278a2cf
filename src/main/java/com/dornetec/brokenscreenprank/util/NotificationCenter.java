/*
 * Builds the ongoing service notification. It uses a custom RemoteViews layout, and both a tap on
 * its body and its stop button broadcast STOP_SERVICE_ACTION to NotificationActionsReceiver. On
 * Android 8.0 and later it also registers the notification channel and ties the notification to
 * it.
 */
package com.dornetec.brokenscreenprank.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.dornetec.brokenscreenprank.R;
import com.dornetec.brokenscreenprank.service.NotificationActionsReceiver;

/**
 * Automatically generates the service notification
 */
public class NotificationCenter {

    /**
     * Each call builds new intents and registers the channel again; registering an existing
     * channel ID with NotificationManager does not create a duplicate.
     */
    public static Notification generateServiceNotification(Context mContext) {

        // Stop Service pending intent
        Intent iDismiss = new Intent(mContext, NotificationActionsReceiver.class);
        iDismiss.setAction(Constants.STOP_SERVICE_ACTION);
        // Uses request code 1 with FLAG_UPDATE_CURRENT, so a later PendingIntent for the same
        // intent and code refers to this same one, with its extras updated.
        PendingIntent afterDismiss = PendingIntent.getBroadcast(mContext, 1, iDismiss,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Main builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                .setAutoCancel(false)
                .setContentIntent(afterDismiss)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setColor(mContext.getResources().getColor(R.color.activityBackground))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setWhen(System.currentTimeMillis())
                .setContentInfo("Info")
                .setOngoing(true);

        // Notification views
        final RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.service_notification);
        rv.setTextViewText(R.id.title, mContext.getResources().getString(R.string.app_name));
        // Calls setBackgroundColor on the layout root through RemoteViews, giving it the same
        // color as the small icon accent.
        rv.setInt(R.id.notificationLayout, "setBackgroundColor",
                mContext.getResources().getColor(R.color.activityBackground));

        // Cancel action button
        iDismiss.setAction(Constants.STOP_SERVICE_ACTION);
        // The action is already STOP_SERVICE_ACTION, so this button's PendingIntent matches the
        // content intent and stops the service in the same way.
        rv.setOnClickPendingIntent(R.id.stopButton, PendingIntent.getBroadcast(mContext, 1, iDismiss,
                PendingIntent.FLAG_UPDATE_CURRENT));
        // Replaces the standard notification layout with the custom view built above.
        notificationBuilder.setContent(rv);

        // Notification Channel check: create a notification channel, if needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_ID,
                    mContext.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Turns off vibration before the channel is created.
            notificationChannel.enableVibration(false);

            // Audio attributes are built but not applied to the channel
            new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            // Add it
            ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(notificationChannel);
            // Android 8.0 and later do not show a notification without a valid channel, so the ID
            // is set only in this branch.
            notificationBuilder.setChannelId(Constants.NOTIFICATION_CHANNEL_ID);
        }

        // Only builds the notification; the caller must post it.
        return notificationBuilder.build();
    }
}
