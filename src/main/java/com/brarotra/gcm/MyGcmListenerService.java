/*
 * Turns each incoming push message into a system notification that opens the game's Unity activity
 * when tapped. onMessageReceived takes the title, text and id from the message bundle and hands
 * them to showNotification. showNotification fills in defaults from app resources, sets up the
 * channel on newer Android versions and posts the notification under the given id, so a later
 * message with the same id replaces it.
 */
package com.brarotra.gcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.brarotra.superking.UnityPlayerActivity;
import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(GcmManager.TAG, "From: " + from);
        // Message values arrive as strings. A missing "id" reads as 0, so messages without it all
        // share one notification slot and replace each other.
        String title = data.getString("t");
        String content = data.getString("c");
        int id = Integer.parseInt(data.getString("id", "0"));
        showNotification(title, content, id);
    }

    @SuppressLint("NewApi")
    private void showNotification(String title, String content, int notifyID) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing is shown when the service is unavailable, or when the text is missing or at most
        // two characters long.
        if (notificationManager == null || content == null || content.length() <= 2)
            return;

        if (title == null)
            title = getString(getStringResource("app_name"));

        // Resources are looked up by name at run time; a name that is not found yields id 0.
        int icon = getDrawableResource("wao_notify_s");
        // Request code 0 with the same intent gives every notification the same PendingIntent,
        // which opens the game's main activity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, getIntent(), PendingIntent.FLAG_IMMUTABLE);

        // The decoded app icon is kept in a field for later messages handled by this service
        // instance. If decoding fails, the field stays null, the notification goes out without a
        // large icon, and the next message tries again.
        if (largeIcon == null) {
            try {
                largeIcon = BitmapFactory.decodeResource(getResources(), getDrawableResource("app_icon"));
            } catch (Exception err) {
            }
        }
        Notification.Builder builder = new Notification.Builder(this);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        // From Android 8 on, a notification shows only in a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not add a new one, so calling this for
            // each message keeps a single "gcm" channel.
            notificationManager.createNotificationChannel(new NotificationChannel(GcmManager.GCM,
                    getString(getStringResource("app_name")), NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(GcmManager.GCM);
        }
        builder.setAutoCancel(true).setContentTitle(title)
                .setContentText(content).setSmallIcon(icon).setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis());
        if (largeIcon != null)
            builder.setLargeIcon(largeIcon);
        Notification notification;
        // build() exists from API 16; older versions use the deprecated getNotification().
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            notification = builder.build();
        else
            notification = builder.getNotification();
        notificationManager.notify(notifyID, notification);
    }

    /**
     * Explicit ACTION_MAIN intent aimed at UnityPlayerActivity within this package.
     */
    private Intent getIntent() {
        ComponentName cn = new ComponentName(getPackageName(), UnityPlayerActivity.class.getName());
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(cn);
        return intent;
    }

    private int getStringResource(String name) {
        return getResources().getIdentifier(name, "string", getPackageName());
    }

    private int getDrawableResource(String name) {
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }

    private Bitmap largeIcon;
}
