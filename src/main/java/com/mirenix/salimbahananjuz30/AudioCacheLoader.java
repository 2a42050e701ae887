package com.mirenix.salimbahananjuz30;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file named by INTENT_EXTRA_FILENAME into a new cache map,
 * registers it under that name, and answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 */
public class AudioCacheLoader extends BroadcastingIntentService {
    public AudioCacheLoader() {
        super(AudioCacheLoader.class, false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_FILENAME);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String result;
        try (InputStream in = openFileInput(filename)) {
            map.read(in);
            result = stopped ? "CANCELLED" : "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        if ("LOADED".equals(result)) {
            AudioCacheService.registerCacheMap(filename, map);
        }
        send(reply(result, intent));
    }
}
