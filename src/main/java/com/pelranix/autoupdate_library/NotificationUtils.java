package com.pelranix.autoupdate_library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

public class NotificationUtils extends ContextWrapper {

    public static final String UPDATES_CHANNEL_ID = "com.pelranix.autoupdate_library.updates";
    public static final String UPDATES_CHANNEL_NAME = "UPDATES CHANNEL";

    private NotificationManager mManager;

    public NotificationUtils(Context base) {
        super(base);
        createChannels();
    }

    public void createChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create android channel
            NotificationChannel updatesChannel = new NotificationChannel(UPDATES_CHANNEL_ID, UPDATES_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            // Sets whether notifications posted to this channel should display notification lights
            updatesChannel.enableLights(true);
            // Sets whether notification posted to this channel should vibrate.
            updatesChannel.setVibrationPattern(new long[]{0});
            updatesChannel.enableVibration(true);
            // Sets the notification light color for notifications posted to this channel
            updatesChannel.setLightColor(Color.BLUE);
            // Sets whether notifications posted to this channel appear on the lockscreen or not
            updatesChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // switch off sound
            updatesChannel.setSound(null, null);
            getManager().createNotificationChannel(updatesChannel);
        }
    }

    public NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public NotificationCompat.Builder getUpdatesChannelNotification(String title, String description) {
        return new NotificationCompat.Builder(getApplicationContext(), UPDATES_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(description)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setAutoCancel(true)
                .setSound(null);
    }
}
