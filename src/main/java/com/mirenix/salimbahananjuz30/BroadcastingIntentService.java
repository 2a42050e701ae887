package com.mirenix.salimbahananjuz30;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * <p>
 *     An IntentService that answers each request with local broadcasts named
 *     "com.mirenix.salimbahananjuz30.ClassName.broadcast.NAME", carrying the request's extras.
 *     A service started with startForegroundService enters the foreground as each start arrives,
 *     and leaves it when it stops.
 * </p>
 */
abstract class BroadcastingIntentService extends IntentService {
    private final String broadcastPrefix;
    private final boolean foreground;
    /** Set once the service is stopped, so that work in progress can end early. */
    volatile boolean stopped;

    BroadcastingIntentService(Class<?> serviceClass, boolean foreground) {
        super(serviceClass.getSimpleName());
        this.broadcastPrefix = "com.mirenix.salimbahananjuz30." + serviceClass.getSimpleName() + ".broadcast.";
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            startForeground(getClass().getName().hashCode(),
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_notify_sync)
                            .setOngoing(true)
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    /**
     * @return A broadcast of the given name that carries the request's extras.
     */
    final Intent reply(String name, Intent request) {
        return new Intent(broadcastPrefix + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    final void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
