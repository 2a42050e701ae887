package com.mirenix.salimbahananjuz30;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that finished for another cache file in that file: KEY is marked downloaded
 * at PATH in the map registered under AUDIO_CACHE_FILENAME, or else in the one read from the
 * file, which is then written back. Answers SAVED, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheUpdater extends BroadcastingIntentService {
    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class, true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mirenix.salimbahananjuz30.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mirenix.salimbahananjuz30.extra.KEY");
        String path = intent.getStringExtra("com.mirenix.salimbahananjuz30.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // A cache file that was never saved starts out empty
                }
            }
            map.setPath(key, path);
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (stopped) {
                result = "CANCELLED";
            } else {
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    map.write(out);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        send(reply(result, intent));
    }
}
