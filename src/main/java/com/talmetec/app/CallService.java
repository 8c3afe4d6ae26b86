/*
 * Keeps a call's microphone alive while the activity is in the background: a foreground service
 * of type microphone with an ongoing notification whose row opens the app and whose hang-up action
 * sends MainActivity.ACTION_HANGUP to the activity. MainActivity starts it once a call is on and
 * the mic is granted, and stop() ends it with the call.
 */
package com.talmetec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;

/**
 * The call notification, in the manner of MusicService's: the service holds no state of its own.
 */
public class CallService extends Service {
    private static final String CHANNEL = "call";
    /** Apart from MusicService's id 2, so a call and music each keep their shade entry. */
    private static final int NOTIFICATION_ID = 3;

    /** Ends the service; stopping one that is not running does nothing. */
    static void stop(Context context) {
        context.stopService(new Intent(context, CallService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // LOW, like the music channel: an ongoing call needs no sound of its own.
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL, getString(R.string.call_channel), NotificationManager.IMPORTANCE_LOW));
        // Request codes 12 and 13 keep these apart from MusicService's 10 and 11.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 12,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Hang-up goes to the ACTIVITY: the page must stop its call before the native one ends.
        PendingIntent hangUp = PendingIntent.getActivity(this, 13,
                new Intent(this, MainActivity.class).setAction(MainActivity.ACTION_HANGUP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(getString(R.string.call_title))
                .setContentText(getString(R.string.call_text))
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.ic_launcher_foreground),
                        getString(R.string.hang_up), hangUp).build())
                .build();
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                startForeground(NOTIFICATION_ID, n,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
        } catch (RuntimeException e) {
            // A foreground start refused by the system must not take the service down.
        }
        // A call is not resumed after the process dies.
        return START_NOT_STICKY;
    }
}
