/*
 * Foreground service that keeps the tunnel. On start it restores the saved subscription state,
 * which hands the bundle to NativeTransport, and reports through ready and status, which
 * BootstrapActivity polls.
 */
package org.telegram.messenger.mostgram;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import java.io.IOException;

public class MostGramTunnelService extends Service {
    /**
     * Volatile because the worker thread writes these and other threads read them.
     */
    public static volatile boolean ready;
    public static volatile String status = "Подключаемся…";

    /**
     * Any non-empty reply is returned as it is. A null or empty one becomes an IOException, so
     * callers can tell a lost connection from an answer.
     */
    public static String fetchVerification() throws IOException {
        String reply = NativeTransport.request("/api/verification", "{}");
        if (reply == null || reply.isEmpty()) throw new IOException("Нет связи с сервером MostGram");
        return reply;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel must exist before startForeground uses its id. Creating an existing channel
        // again does not fail, so repeated start commands may run this.
        manager.createNotificationChannel(new NotificationChannel("mostgram-tunnel", "MostGram", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "mostgram-tunnel")
                .setContentTitle("MostGram")
                .setContentText(status)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
        // Called before the slow work, since a service started in the foreground must promote
        // itself promptly.
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        // Restoring runs off the main thread. ready is computed only after restore finishes, and
        // status is written last.
        new Thread(() -> {
            Subscription.restore(this);
            ready = Subscription.permits(this);
            status = ready ? Subscription.label() : Subscription.label() + "\nОткрой личный кабинет для продления.";
        }, "MostGram-Tunnel").start();
        // START_STICKY has the system recreate a killed service, which runs this method and the
        // restore again.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // ready goes false before the bundle is replaced, so pollers stop seeing the tunnel as up
        // first.
        ready = false;
        NativeTransport.updateBundle("");
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        // Started, never bound: a null binder refuses binding.
        return null;
    }
}
