/*
 * Tests the playlist manager service through intents. Each test writes or names a playlist file in
 * the app's files directory, starts the service with a LOAD, EXPAND, SAVE or CANCEL action and
 * drains the work. It then checks the last broadcast's action and STATUS extra, along with the
 * stored status and the static current playlist. setUp clears that playlist and registers the
 * recorder, so a playlist from an earlier test cannot make expand or save succeed. tearDown stops
 * the services. Action names come from getActionPrefix, while extra keys are built from the EXTRA
 * literal.
 */
package com.mirenix.salimbahananjuz30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.example.salimbahananjuz30.PlaylistManager.extra.";
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // The current playlist is static and outlives a single service run, so it must be reset
        // before each test.
        PlaylistManager.setCurrentPlaylist(null);
        AndroidHost.record(broadcasts::add);
    }

    @After
    public void tearDown() {
        AndroidHost.stopAll();
    }

    /**
     * The timestamp decides freshness: the current time loads as FRESH, and one two days old is
     * reported as STALE. Returns the file's full path.
     */
    private static String writePlaylist(String name, long timestamp) throws Exception {
        File file = new File(AndroidHost.app().getFilesDir(), name);
        Files.write(file.toPath(), ("{\"id\": \"p1\", \"title\": \"Morning\", \"timestamp\": " + timestamp
                + ", \"tracks\": [{\"dataFile\": \"a.mp3\", \"title\": \"A\", \"description\": \"first\","
                + " \"type\": \"audio\"}]}").getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, AndroidHost.app(),
                PlaylistManager.class);
    }

    /** Starts the service with the intent and returns the last broadcast that it sent. */
    private Intent run(Intent intent) {
        // Clearing first means the last element is a reply to this intent only; if nothing was
        // broadcast, get(-1) throws.
        broadcasts.clear();
        AndroidHost.app().startService(intent);
        AndroidHost.runAll();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static PlaylistStatus status() {
        return PlaylistManager.getStatus(AndroidHost.app());
    }

    @Test
    public void loadsPlaylistFile() throws Exception {
        String path = writePlaylist("list.json", System.currentTimeMillis());
        Intent loaded = run(PlaylistManager.createLoadIntent(AndroidHost.app(), path));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning", playlist.title);
        assertEquals("a.mp3", playlist.tracks.get(0).dataFile);
        assertEquals("first", playlist.tracks.get(0).description);
    }

    @Test
    public void playlistsThatDoNotLoad() throws Exception {
        // A name with no file behind it gives PLAYLIST_NOT_LOADED with status NOT_FOUND.
        Intent missing = run(PlaylistManager.createLoadIntent(AndroidHost.app(), "missing.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // 2 * 24 * 60 * 60 * 1000L is 172,800,000 ms, two days before now; the long suffix keeps
        // the product in long arithmetic.
        String old = writePlaylist("old.json", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        Intent stale = run(action("LOAD").putExtra(EXTRA + "FILENAME", old));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A lone brace does not parse, which gives ERROR_LOADING instead of a not-found or stale
        // result.
        Files.write(new File(AndroidHost.app().getFilesDir(), "bad.json").toPath(), "{".getBytes());
        Intent bad = run(action("LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
        assertEquals("ERROR_LOADING", bad.getStringExtra(EXTRA + "STATUS"));

        // An empty filename gives the general ERROR broadcast, not PLAYLIST_NOT_LOADED, while
        // still reporting ERROR_LOADING.
        Intent empty = run(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(PREFIX + "broadcast.ERROR", empty.getAction());
        assertEquals("ERROR_LOADING", empty.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsWithStringArraysThenSaves() throws Exception {
        run(PlaylistManager.createLoadIntent(AndroidHost.app(),
                writePlaylist("list.json", System.currentTimeMillis())));

        // Framework string arrays serve as ready-made data for the files, titles, descriptions and
        // types. SAVE_AFTER_EXPANDING makes the service broadcast PLAYLIST_EXPANDED, then
        // PLAYLIST_SAVED, in that order.
        run(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("p1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        String[] types = AndroidHost.app().getResources().getStringArray(android.R.array.emailAddressTypes);
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        // The track count equals the length of the files array, not that length plus the loaded
        // track.
        assertEquals(types.length, expanded.tracks.size());
        // Reflection reads AudioService's static playlist field to check that the expanded
        // playlist was handed over as the same instance.
        Field given = AudioService.class.getDeclaredField("playlist");
        given.setAccessible(true);
        assertSame(expanded, given.get(null));

        // Reloading the saved file by its bare name shows that the title survives the save and
        // that track 1 holds the second file and title entries.
        PlaylistManager.setCurrentPlaylist(null);
        run(PlaylistManager.createLoadIntent(AndroidHost.app(), "expanded.json"));
        Playlist saved = PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning", saved.title);
        assertEquals(types.length, saved.tracks.size());
        assertEquals(types[1], saved.tracks.get(1).dataFile);
        assertEquals(AndroidHost.app().getResources().getStringArray(android.R.array.postalAddressTypes)[1],
                saved.tracks.get(1).title);
    }

    @Test
    public void nothingToExpandOrSaveWithoutPlaylist() {
        // With no current playlist, EXPAND reports ERROR_EXPANDING and SAVE reports ERROR_SAVING,
        // which also becomes the stored status.
        assertEquals("ERROR_EXPANDING", run(action("EXPAND")).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", run(action("SAVE").putExtra(EXTRA + "FILENAME", "x.json"))
                .getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void loadAfterCancelIsCancelled() throws Exception {
        String path = writePlaylist("list.json", System.currentTimeMillis());
        // The cancel is only queued here; run drains both intents, and the load that follows the
        // cancel ends in ERROR with CANCELLED_LOADING.
        AndroidHost.app().startService(action("CANCEL"));
        Intent cancelled = run(PlaylistManager.createLoadIntent(AndroidHost.app(), path));

        assertEquals(PREFIX + "broadcast.ERROR", cancelled.getAction());
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusChecksReadStoredStatus() {
        // Writes the STATUS value straight into the manager's preferences. With EXPANDING stored,
        // isLoading, isSaving and isExpanding all return true.
        AndroidHost.app().getSharedPreferences(
                "com.example.salimbahananjuz30.Audioplayer_1578237666_bface262d1.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isLoading(AndroidHost.app()));
        assertTrue(PlaylistManager.isSaving(AndroidHost.app()));
        assertTrue(PlaylistManager.isExpanding(AndroidHost.app()));

        // A SAVE with no filename and no playlist stores ERROR_SAVING, after which the loading and
        // saving checks return false.
        run(action("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertFalse(PlaylistManager.isLoading(AndroidHost.app()));
        assertFalse(PlaylistManager.isSaving(AndroidHost.app()));
    }
}
