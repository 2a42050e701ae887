package com.mirenix.salimbahananjuz30;

import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The start: {@code mvn -B test -Dtest=StartExample -Dtrack=URL -Dplaylist=PATH}. It downloads
 * the track into the audio cache and loads the playlist file, with Robolectric as the Android
 * host, and prints each broadcast that the app sends.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() {
        // The device's state: external storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AndroidHost.record(intent -> {
            System.out.println("broadcast " + intent.getAction());
            for (String key : intent.getExtras().keySet()) {
                System.out.println("    " + key + " = " + intent.getExtras().get(key));
            }
        });
        String track = System.getProperty("track");
        if (track != null) {
            AndroidHost.app().startService(new Intent(AndroidHost.app(), AudioCacheService.class)
                    .setAction("com.mirenix.salimbahananjuz30.AudioCache.action.DOWNLOAD")
                    .putExtra(AudioCacheService.INTENT_EXTRA_FROM_URI, track));
        }
        String playlist = System.getProperty("playlist");
        if (playlist != null) {
            AndroidHost.app().startService(PlaylistManager
                    .createLoadIntent(AndroidHost.app(), new File(playlist).getAbsolutePath()));
        }
        AndroidHost.runAll();
        if (track != null) {
            File cached = new File(AndroidHost.service(AudioCacheService.class).getItemPath(track));
            System.out.println("cached " + cached + " (" + cached.length() + " bytes)");
        }
    }

    @After
    public void stop() {
        AndroidHost.stopAll();
    }
}
