/*
 * Exercises the audio cache service under Robolectric. Each test gets or starts the service
 * through AndroidHost and drives it with action intents or direct calls, then drains queued work
 * with runAll or runUntil. It then checks item status, the files on disk and the broadcasts
 * gathered in a shared list. setUp marks external storage as mounted, registers the recorder and
 * fills TRACK. tearDown stops all services so no cache state carries into the next test. Broadcast
 * order is checked by comparing positions in the recorded action list.
 */
package com.mirenix.salimbahananjuz30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * setUp fills these 40000 bytes with (byte) i, so the values cycle through all 256 byte values
     * over and over, and the byte-for-byte comparison catches a truncated or shifted copy.
     */
    private static final byte[] TRACK = new byte[40000];
    /**
     * The recorder registered in setUp fills this list; tests clear it before a step when only the
     * later broadcasts matter.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // With storage that is not writable, downloadItem refuses to start (see
        // noDownloadWithoutWritableStorage), so every downloading test depends on this state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AndroidHost.record(broadcasts::add);
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
    }

    @After
    public void tearDown() {
        AndroidHost.stopAll();
    }

    /**
     * Keeps broadcast order, so indexOf gives the position of an action's first occurrence, or -1
     * when it never came.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Builds an explicit intent for the cache service: the action is the cache action prefix plus
     * a name such as DOWNLOAD or DELETE, and the URI goes in the FROM_URI extra.
     */
    private static Intent action(String name, String uri) {
        return new Intent(AndroidHost.app(), AudioCacheService.class)
                .setAction("com.mirenix.salimbahananjuz30.AudioCache.action." + name)
                .putExtra(AudioCacheService.INTENT_EXTRA_FROM_URI, uri);
    }

    /** A cached item whose file exists. */
    private static File cachedFile(AudioCacheService service, String key) throws Exception {
        File file = new File(service.cacheMap.generatePath(key));
        // The generated parent directory may not exist yet. Writing TRACK there, recording the
        // path and marking the item available gives the service a cached entry without any
        // download.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TRACK);
        service.cacheMap.setPath(key, file.getPath());
        service.setItemAvailability(key, true);
        return file;
    }

    @Test
    public void downloadActionCachesTrackAndSendsAutoplay() throws Exception {
        String url = AndroidHost.serve("audio/mpeg", TRACK);
        PendingIntent autoplay = PendingIntent.getBroadcast(AndroidHost.app(), 0, new Intent("test.AUTOPLAY"), 0);
        AndroidHost.app().startService(action("DOWNLOAD", url)
                .putExtra("com.mirenix.salimbahananjuz30.extra.AUTOPLAY", true)
                .putExtra("com.mirenix.salimbahananjuz30.extra.AUTOPLAY_INTENT", autoplay));
        AndroidHost.runAll();

        AudioCacheService service = AndroidHost.service(AudioCacheService.class);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.isCached(url));
        assertTrue(service.getItemPath(url).startsWith(service.getCacheDirectory()));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        List<String> actions = actions();
        assertTrue(actions.indexOf(AudioCacheService.BROADCAST_DOWNLOADING)
                < actions.indexOf(AudioCacheService.BROADCAST_DOWNLOADED));
        // Needed because indexOf returns -1 for a missing action, and -1 would pass the ordering
        // check above on its own.
        assertTrue(actions.contains(AudioCacheService.BROADCAST_DOWNLOADING));
        assertEquals("test.AUTOPLAY", shadowOf(AndroidHost.app()).getBroadcastIntents().get(0).getAction());

        broadcasts.clear();
        // A second request for a URL already cached still returns true, but ends in
        // ALREADY_IN_CACHE with no DOWNLOADING broadcast, so nothing is fetched again.
        assertTrue(service.downloadItem(url));
        AndroidHost.runAll();
        assertEquals(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, broadcasts.get(broadcasts.size() - 1).getAction());
        assertFalse(actions().contains(AudioCacheService.BROADCAST_DOWNLOADING));
    }

    @Test
    public void downloadAfterAlreadyInCacheStillSavesCache() throws Exception {
        AudioCacheService service = AndroidHost.service(AudioCacheService.class);
        // The name given here must come back as the FILENAME extra of the later SAVED broadcast.
        service.switchCache("tracks.cache", false);
        AndroidHost.runAll();
        cachedFile(service, "http://host/a.mp3");
        AndroidHost.app().startService(action("DOWNLOAD", "http://host/a.mp3"));
        AndroidHost.runAll();
        assertEquals(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, broadcasts.get(broadcasts.size() - 1).getAction());

        broadcasts.clear();
        AndroidHost.app().startService(action("DOWNLOAD", AndroidHost.serve("audio/mpeg", TRACK)));
        // Waits only for SAVED, showing that a real download after an already-in-cache reply still
        // saves the cache under the switched name.
        AndroidHost.runUntil(() -> actions().contains(AudioCacheService.BROADCAST_SAVED));
        assertEquals("tracks.cache", broadcasts.get(actions().indexOf(AudioCacheService.BROADCAST_SAVED))
                .getStringExtra(AudioCacheService.INTENT_EXTRA_FILENAME));
    }

    @Test
    public void htmlAnswerIsAnError() throws Exception {
        // An HTML content type must end in ERROR status and an ERROR broadcast. No file may be
        // left at the item's path, even though getItemPath still returns a path for the failed
        // item.
        String url = AndroidHost.serve("text/html; charset=utf-8", "<html></html>".getBytes());
        AudioCacheService service = AndroidHost.service(AudioCacheService.class);
        assertTrue(service.downloadItem(url));
        AndroidHost.runAll();

        assertTrue(actions().contains(AudioCacheService.BROADCAST_ERROR));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void noDownloadWithoutWritableStorage() {
        // Overrides the mounted state from setUp. downloadItem then returns false and starts no
        // service, so the unreachable port-1 URL is never contacted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        AudioCacheService service = AndroidHost.service(AudioCacheService.class);
        assertFalse(service.downloadItem("http://127.0.0.1:1/track.mp3"));
        assertEquals(null, shadowOf(AndroidHost.app()).getNextStartedService());
    }

    @Test
    public void deleteActionRemovesCachedFile() throws Exception {
        AudioCacheService service = AndroidHost.service(AudioCacheService.class);
        File file = cachedFile(service, "http://host/a.mp3");

        // runUntil stops as soon as DELETED arrives, and that broadcast carries the deleted key
        // back in its FROM_URI extra.
        AndroidHost.app().startService(action("DELETE", "http://host/a.mp3"));
        AndroidHost.runUntil(() -> actions().contains(AudioCacheService.BROADCAST_DELETED));

        assertFalse(file.exists());
        assertFalse(service.isCached("http://host/a.mp3"));
        assertEquals("http://host/a.mp3", broadcasts.get(broadcasts.size() - 1)
                .getStringExtra(AudioCacheService.INTENT_EXTRA_FROM_URI));
    }

    @Test
    public void boundStatusChangeIsBroadcastAndReachesListener() {
        AudioCacheService service = AndroidHost.service(AudioCacheService.class);
        // Goes through the binder's AudioCache view rather than the service class, so the test
        // covers the bound interface.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(AndroidHost.app(), AudioCacheService.class));
        AudioCache cache = (AudioCache) binder.getService();
        List<String> heard = new ArrayList<>();
        cache.setStatusListener((uri, status) -> heard.add(uri + " " + status));

        // A single call stores size 12 and status QUEUED and creates the item. It also calls the
        // listener with the URI and status, and broadcasts STATUS_CHANGE with the status as its
        // enum name and the URI under FILE.
        cache.setItemStatusAndSize("http://host/b.mp3", 12, CacheItem.Status.QUEUED);
        AndroidHost.runAll();

        assertEquals("[http://host/b.mp3 QUEUED]", heard.toString());
        Intent change = broadcasts.get(0);
        assertEquals(AudioCacheService.BROADCAST_STATUS_CHANGE, change.getAction());
        assertEquals("QUEUED", change.getStringExtra(AudioCacheService.INTENT_EXTRA_STATUS));
        assertEquals("http://host/b.mp3", change.getStringExtra(AudioCacheService.INTENT_EXTRA_FILE));
        assertEquals(12, cache.getItem("http://host/b.mp3").size);
        assertTrue(cache.hasItem("http://host/b.mp3"));
    }

    @Test
    public void fullCacheDropsLeastRecentlyUsedRecordAndItsFile() throws Exception {
        AudioCacheService service = AndroidHost.service(AudioCacheService.class);
        File older = cachedFile(service, "older");
        File newer = cachedFile(service, "newer");
        // This path is made a directory that holds a child, so deleting it as a file fails while
        // its record can still be dropped.
        File undeletable = new File(service.cacheMap.generatePath("undeletable"));
        new File(undeletable, "inside").mkdirs();
        service.cacheMap.setPath("undeletable", undeletable.getPath());
        // Reading older makes it more recently used than newer and undeletable, which leaves those
        // two first in line for eviction.
        service.getItem("older");

        // Adds getDefaultCacheSize() - 1 keys to the three present. With a default of 10, key3 to
        // key11 are 9 new records, giving 12, two over the size, so the two least recently used
        // records go.
        for (int i = 3; i < AudioCacheService.getDefaultCacheSize() + 2; i++) {
            service.setItemStatus("key" + i, CacheItem.Status.READY);
        }
        AndroidHost.runAll();

        assertFalse(service.hasItem("newer"));
        assertFalse(newer.exists());
        assertTrue(service.hasItem("older"));
        assertTrue(older.exists());
        assertFalse(service.hasItem("undeletable"));
        List<String> actions = actions();
        // Dropping newer deletes its file and broadcasts DELETED with its key. Dropping
        // undeletable removes the record anyway and broadcasts ERROR with the failing path in the
        // message.
        Intent deleted = broadcasts.get(actions.indexOf(AudioCacheService.BROADCAST_DELETED));
        assertEquals("newer", deleted.getStringExtra(AudioCacheService.INTENT_EXTRA_FROM_URI));
        Intent error = broadcasts.get(actions.indexOf(AudioCacheService.BROADCAST_ERROR));
        assertEquals("Unable to delete file " + undeletable.getPath(),
                error.getStringExtra(AudioCacheService.INTENT_EXTRA_ERROR_MESSAGE));
    }
}
