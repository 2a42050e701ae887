package com.mirenix.salimbahananjuz30;

import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under INTENT_EXTRA_FILENAME to the app's private file of that
 * name, and answers SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends BroadcastingIntentService {
    public AudioCacheSaver() {
        super(AudioCacheSaver.class, true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else if (map != null) {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        send(reply(result, intent));
    }
}
