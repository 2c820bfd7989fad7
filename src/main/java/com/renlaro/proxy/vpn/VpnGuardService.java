/*
 * Keeps the app's process alive while a tunnel is up by running as a foreground service with an
 * ongoing, low-importance notification. Callers use start and stop rather than building intents
 * themselves, and each start re-posts the notification.
 */
package com.renlaro.proxy.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** Foreground service with an ongoing notification, so the system keeps the process while the tunnel is up. */
public final class VpnGuardService extends Service {
    private static final String CHANNEL = "vpn";

    public static void start(Context context) {
        context.startForegroundService(new Intent(context, VpnGuardService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, VpnGuardService.class));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel is created on every start command; Android keeps a channel that already
        // exists under the same id, so repeating this is harmless.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("VPN подключён")
                .setOngoing(true)
                .build();
        // A service begun with startForegroundService must call startForeground soon after, or the
        // system stops the app.
        startForeground(1, notification);
        // If the process is killed, the system does not restart the service on its own.
        return START_NOT_STICKY;
    }

    /**
     * Binding is not supported; the service is only started and stopped.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
