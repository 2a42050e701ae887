/*
 * Tests how the audio cache service keeps its cache maps in app-private files: saving them,
 * loading them in a new process, saving again after a change made during a save, repeating a load,
 * reporting a missing file, merging and deleting an old file, and recording a download under the
 * file that was current when it began. Each test drives the services through AndroidHost, collects
 * the app's local broadcasts into a list, and checks the last broadcast of an action or the
 * service's items. tearDown stops every service, receiver and server, so a test starts with none
 * left from the one before.
 */
package com.mirenix.salimbahananjuz30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    /**
     * Filled in delivery order by the receiver that setUp registers.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Mounted so that StorageUtils.isWritable returns true while the tests run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AndroidHost.record(broadcasts::add);
    }

    @After
    public void tearDown() {
        AndroidHost.stopAll();
    }

    /**
     * Walks the whole list and keeps the latest match, so a later broadcast of the same action
     * wins; it returns null when there is none, which the assertNull checks rely on.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Reads the file straight from app storage into a new map, without going through the service,
     * so the test sees exactly what was written to disk.
     */
    private static AudioCacheMap readCacheFile(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = AndroidHost.app().openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void savedCacheLoadsIntoFreshService() {
        AudioCacheService service = AndroidHost.service(AudioCacheService.class);
        service.switchCache("saved.cache", false);
        // Lets the switch finish before the item is set, so the item lands in saved.cache.
        AndroidHost.runAll();
        service.setItemStatusAndSize("http://host/a.mp3", 7, CacheItem.Status.DOWNLOADED);
        // The intent names no file, so the saved.cache assertion shows the save goes to the
        // current cache; the item set just above is the change that ONLY_IF_CHANGED needs.
        AndroidHost.app().startService(new Intent(AndroidHost.app(), AudioCacheService.class)
                .setAction("com.mirenix.salimbahananjuz30.AudioCache.action.SAVE_CACHE")
                .putExtra("com.mirenix.salimbahananjuz30.extra.ONLY_IF_CHANGED", true));
        AndroidHost.runAll();
        assertEquals("saved.cache", last(AudioCacheService.BROADCAST_SAVED)
                .getStringExtra(AudioCacheService.INTENT_EXTRA_FILENAME));

        // A new process: no service and no registered maps
        AndroidHost.stopAll();
        // Registered maps are static and outlive stopAll, so the leftover one is dropped here; the
        // fresh service must then read saved.cache from disk.
        AudioCacheService.registerCacheMap("saved.cache", null);
        broadcasts.clear();
        // stopAll unregistered the earlier receiver, so recording has to start again.
        AndroidHost.record(broadcasts::add);
        AudioCacheService fresh = AndroidHost.service(AudioCacheService.class);
        fresh.switchCache("saved.cache", false);
        AndroidHost.runAll();

        assertEquals("saved.cache", last(AudioCacheService.BROADCAST_LOADED)
                .getStringExtra(AudioCacheService.INTENT_EXTRA_FILENAME));
        // Status and size 7 both come back from the file.
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItem("http://host/a.mp3").status);
        assertEquals(7, fresh.getItem("http://host/a.mp3").size);
    }

    @Test
    public void changeWhileSavingIsSavedAgain() throws Exception {
        AudioCacheService service = AndroidHost.service(AudioCacheService.class);
        service.setItemStatus("http://host/a.mp3", CacheItem.Status.DOWNLOADED);
        service.saveCache("changed.cache");
        // The short sleep lets the first save get under way before b.mp3 changes.
        Thread.sleep(5);
        service.setItemStatus("http://host/b.mp3", CacheItem.Status.DOWNLOADED);
        AndroidHost.runAll();
        AndroidHost.app().startService(new Intent(AndroidHost.app(), AudioCacheService.class)
                .setAction("com.mirenix.salimbahananjuz30.AudioCache.action.SAVE_CACHE")
                .putExtra(AudioCacheService.INTENT_EXTRA_FILENAME, "changed.cache")
                .putExtra("com.mirenix.salimbahananjuz30.extra.ONLY_IF_CHANGED", true));
        AndroidHost.runAll();

        // Two saves are expected: the one started by saveCache and the ONLY_IF_CHANGED save, which
        // still runs because b.mp3 changed after the first save began.
        assertEquals(2, broadcasts.stream().filter(
                intent -> AudioCacheService.BROADCAST_SAVED.equals(intent.getAction())).count());
    }

    @Test
    public void loadOfAnotherCacheFileCanBeRepeated() throws Exception {
        try (OutputStream out = AndroidHost.app().openFileOutput("other.cache", Context.MODE_PRIVATE)) {
            // An empty map is enough to give the load a readable file.
            new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null).write(out);
        }
        Intent load = new Intent(AndroidHost.app(), AudioCacheService.class)
                .setAction("com.mirenix.salimbahananjuz30.AudioCache.action.LOAD_CACHE")
                .putExtra(AudioCacheService.INTENT_EXTRA_FILENAME, "other.cache");
        AndroidHost.app().startService(load);
        AndroidHost.runAll();
        assertNotNull(AudioCacheService.findCacheMap("other.cache"));

        // The map is already registered, yet a second LOAD_CACHE must still start
        // AudioCacheLoader; runAll is not called, so the loader stays queued where
        // getNextStartedService can see it.
        AndroidHost.start(load);
        assertEquals(AudioCacheLoader.class.getName(),
                shadowOf(AndroidHost.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void loadingMissingFileIsAnError() {
        AndroidHost.app().startService(new Intent(AndroidHost.app(), AudioCacheService.class)
                .setAction("com.mirenix.salimbahananjuz30.AudioCache.action.LOAD_CACHE")
                .putExtra(AudioCacheService.INTENT_EXTRA_FILENAME, "missing.cache"));
        AndroidHost.runAll();

        // The error must be the first broadcast, not merely one of them.
        assertEquals(AudioCacheService.BROADCAST_ERROR, broadcasts.get(0).getAction());
        assertNull(last(AudioCacheService.BROADCAST_LOADED));
    }

    @Test
    public void mergeAndDeleteTakesOldRecordsAndRemovesFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setStatus("http://host/old.mp3", CacheItem.Status.DOWNLOADED);
        old.setStatus("http://host/both.mp3", CacheItem.Status.ERROR);
        try (OutputStream out = AndroidHost.app().openFileOutput("old.cache", Context.MODE_PRIVATE)) {
            old.write(out);
        }
        AudioCacheService service = AndroidHost.service(AudioCacheService.class);
        service.switchCache("current.cache", false);
        AndroidHost.runAll();
        // The current map now holds both.mp3 as DOWNLOADING, while the old file has it as ERROR;
        // the test checks that the current record wins.
        service.setItemStatus("http://host/both.mp3", CacheItem.Status.DOWNLOADING);

        File oldFile = AndroidHost.app().getFileStreamPath("old.cache");
        AndroidHost.app().startService(new Intent(AndroidHost.app(), AudioCacheLoader.class)
                .putExtra(AudioCacheService.INTENT_EXTRA_FILENAME, "old.cache")
                .putExtra("com.mirenix.salimbahananjuz30.extra.MERGE_AND_DELETE", true));
        // The loader works on a thread without a looper, so the test polls for up to ten seconds
        // until the old file is gone.
        AndroidHost.runUntil(() -> !oldFile.exists());

        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://host/old.mp3").status);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem("http://host/both.mp3").status);
        assertEquals("old.cache", last(AudioCacheService.BROADCAST_LOADED)
                .getStringExtra(AudioCacheService.INTENT_EXTRA_FILENAME));
        // Deleting the file leaves notfound_old.cache set in the service's preferences.
        assertTrue(AndroidHost.app().getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_old.cache", false));
        assertNull(AudioCacheService.findCacheMap("old.cache"));
        // Identity, not equality: the current name must still map to the service's own map object.
        assertTrue(AudioCacheService.findCacheMap("current.cache") == service.cacheMap);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // A local server returns 100 zero bytes as audio/mpeg.
        String url = AndroidHost.serve("audio/mpeg", new byte[100]);
        AudioCacheService service = AndroidHost.service(AudioCacheService.class);
        service.switchCache("first.cache", false);
        AndroidHost.runAll();
        assertTrue(service.downloadItem(url));
        // The cache switches while the download may still be running; the checks below show the
        // result went into first.cache.
        service.switchCache("second.cache", false);
        AndroidHost.runAll();

        assertEquals(url, last(AudioCacheService.BROADCAST_DOWNLOADED)
                .getStringExtra(AudioCacheService.INTENT_EXTRA_FROM_URI));
        AudioCacheMap first = readCacheFile("first.cache");
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url).status);
        assertTrue(first.isCached(url));
        // The stored file's length must match the 100-byte body that was served.
        assertEquals(100, new File(first.getPath(url)).length());
        assertFalse(service.hasItem(url));
    }
}
