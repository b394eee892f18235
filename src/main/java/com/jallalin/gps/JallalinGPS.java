/*
 * Application entry point that sets up process-wide state before any screen starts: a default
 * cookie store, AppInitializer setup and vector-resource compatibility. On Android 8.0 and later
 * it also builds two notification channels. The normal channel uses the default notification sound
 * and a green light; the emergency channel uses a bundled alarm sound and a red light and asks to
 * bypass Do Not Disturb. Both channels are registered together at the end.
 */
package com.jallalin.gps;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import compat.ChannelFactory;
import compat.ChannelSupport;

import startup.AppInitializer;

public class JallalinGPS extends Application {
    @Override
    public void onCreate(){
        super.onCreate();

        // From here on, java.net HTTP connections opened anywhere in the process store and resend
        // cookies through this manager.
        java.net.CookieHandler.setDefault(new java.net.CookieManager());

        AppInitializer.initialize(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // NotificationChannel exists only from API 26, so older versions skip channel setup
        // entirely.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            ChannelSupport.prepare();
            // Later notifications name a channel by its id. If a channel with this id already
            // exists, the system keeps the user's settings and ignores most values set here, such
            // as sound and lights.
            NotificationChannel channel = ChannelFactory.create("alert.normal",
                    getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
            String description = getString(R.string.default_notification_channel_description);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // setAllowBubbles was added in API 29, hence the separate version check.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                channel.setAllowBubbles(true);


            channel.setLightColor(Color.GREEN);
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());


            ChannelSupport.prepare();
            NotificationChannel emergencyChannel = ChannelFactory.create("alert.emergency",
                    getString(R.string.emergency_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
            description = getString(R.string.emergency_notification_channel_description);
            emergencyChannel.setDescription(description);
            emergencyChannel.enableLights(true);
            emergencyChannel.enableVibration(true);
            emergencyChannel.setLightColor(Color.RED);
            emergencyChannel.setShowBadge(true);
            emergencyChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                emergencyChannel.setAllowBubbles(true);

            // Of the two channels, only this one asks to bypass Do Not Disturb.
            emergencyChannel.setBypassDnd(true);

            emergencyChannel.setSound(Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.alarm),
                    new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED).build());


            // Register the channel with the system
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Both channels are built first and registered together, so if the service is
            // unavailable neither one is created.
            if( notificationManager != null ) {
                notificationManager.createNotificationChannel(channel);
                notificationManager.createNotificationChannel(emergencyChannel);
            }
        }

    }
}
