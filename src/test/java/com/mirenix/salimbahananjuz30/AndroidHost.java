package com.mirenix.salimbahananjuz30;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Android's part, for the tests and the start: runs each service that the app starts (Robolectric
 * only records them), one instance a service class as Android keeps them, and idles the loopers
 * so that the services' work and the local broadcasts go through.
 */
final class AndroidHost {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static final List<BroadcastReceiver> receivers = new ArrayList<>();
    private static final List<HttpServer> servers = new ArrayList<>();
    private static int startId;

    /** The broadcasts that the app sends to its user interface. */
    static final String[] APP_BROADCASTS = {
            AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_CANCELLED,
            AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_DOWNLOADING,
            AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED,
            AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_STATUS_CHANGE,
            AudioCacheService.BROADCAST_ERROR,
            PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED",
            PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
            PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
            PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED",
            PlaylistManager.getActionPrefix() + "broadcast.ERROR"};

    private AndroidHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Hands each of the app's broadcasts to the consumer, as a receiver of its UI would get it. */
    static void record(Consumer<Intent> consumer) {
        IntentFilter filter = new IntentFilter();
        for (String action : APP_BROADCASTS) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                consumer.accept(intent);
            }
        };
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    /** Serves the body with the content type on 127.0.0.1, and returns its URL. */
    static String serve(String contentType, byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
    }

    /** The running instance of the service class, created if there is none. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Delivers the intent to its service's onStartCommand, as startService does on Android. */
    static void start(Intent intent) {
        try {
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        running.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the started services and idles the loopers until nothing is left to do. */
    static void runAll() {
        boolean busy = true;
        while (busy) {
            busy = false;
            for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
                start(intent);
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
        }
    }

    /** Runs everything until the condition holds, for work on threads without a looper. */
    static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        runAll();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            runAll();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Stops every running service, receiver and server, as at the end of the app's process. */
    static void stopAll() {
        runAll();
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
        }
        receivers.clear();
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }
}
