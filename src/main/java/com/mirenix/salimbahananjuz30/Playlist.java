/*
 * Holds a playlist's metadata and tracks and converts them to and from the JSON file format.
 * PlaylistLoader.load reads and parses a file, keeping the raw JSON and its timestamp; the
 * constructor taking a loader then copies those into fields, so it needs a load that got through
 * the parse. PlaylistLoader.save writes toJson plus the current time. PlaylistExpander builds a
 * new playlist from parallel arrays. Both helpers keep a volatile state that another thread may
 * set to CANCELLED to stop them between steps.
 */
package com.mirenix.salimbahananjuz30;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 *     A playlist and its tracks. On disk it is a JSON object: id, title, author, artwork,
 *     description, extras (an object of strings), timestamp (milliseconds since the epoch when it
 *     was saved) and tracks, an array of objects with dataFile, title, description and type.
 * </p>
 */
public class Playlist {
    public static class Track {
        public final String dataFile;
        public final String title;
        public final String description;
        public final String type;

        Track(String dataFile, String title, String description, String type) {
            this.dataFile = dataFile;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String title;
    public String author;
    public String artwork;
    public String description;
    /**
     * build replaces this map with the expander's extras, which may be null.
     */
    public Map<String, String> extras = new HashMap<>();
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Used only by PlaylistExpander; the other fields stay null until build copies them in.
     */
    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Builds the playlist from what the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        JSONObject json = loader.json;
        // optString gives an empty string for a missing key, so absent fields become empty rather
        // than null.
        id = json.optString("id");
        title = json.optString("title");
        author = json.optString("author");
        artwork = json.optString("artwork");
        description = json.optString("description");
        JSONObject extrasJson = json.optJSONObject("extras");
        if (extrasJson != null) {
            for (Iterator<String> keys = extrasJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extras.put(key, extrasJson.optString(key));
            }
        }
        JSONArray tracksJson = json.optJSONArray("tracks");
        // A missing tracks array yields no tracks; entries that are not objects are skipped.
        for (int i = 0; (tracksJson != null) && (i < tracksJson.length()); i++) {
            JSONObject track = tracksJson.optJSONObject(i);
            if (track != null) {
                tracks.add(new Track(track.optString("dataFile"), track.optString("title"),
                        track.optString("description"), track.optString("type")));
            }
        }
    }

    /**
     * org.json drops a key whose value is put as null, so null fields are left out of the file.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray tracksJson = new JSONArray();
        for (Track track : tracks) {
            tracksJson.put(new JSONObject()
                    .put("dataFile", track.dataFile)
                    .put("title", track.title)
                    .put("description", track.description)
                    .put("type", track.type));
        }
        return new JSONObject()
                .put("id", id)
                .put("title", title)
                .put("author", author)
                .put("artwork", artwork)
                .put("description", description)
                .put("extras", new JSONObject(extras))
                .put("tracks", tracksJson);
    }

    /**
     * Loads a playlist file, or saves a playlist to one. A path is absolute, or relative to the
     * app's files directory.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            FINISHED
        }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Null for loaders made to load; save needs one.
         */
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Example: "lists/a.json" resolves inside the app's files directory, while an absolute
         * path is used as is.
         */
        private static File file(Context context, String path) {
            File file = new File(path);
            return file.isAbsolute() ? file : new File(context.getFilesDir(), path);
        }

        /**
         * Marks the loader FAILED and returns the exception for the caller to throw, wrapping a
         * JSONException.
         */
        private IOException failed(Exception e) {
            state = LoaderState.FAILED;
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        public void load(Context context, String path) throws IOException {
            // A loader cancelled before it starts reads nothing and keeps CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try (InputStream in = new FileInputStream(file(context, path))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked once per 8 KiB chunk; returning leaves json unchanged and the state
                    // CANCELLED, and the stream is still closed.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                JSONObject read = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // A file without a timestamp gives 0.
                timestamp = read.optLong("timestamp");
                // Set only after a full parse, so a cancelled or failed load leaves it unchanged.
                json = read;
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
            // A cancel that lands after parsing keeps CANCELLED even though json is set.
            if (!isCancelled()) {
                state = LoaderState.FINISHED;
            }
        }

        public void save(Context context, String path) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = new FileOutputStream(file(context, path))) {
                // The save time goes into the file only; the playlist's fields are not changed.
                JSONObject json = playlist.toJson().put("timestamp", System.currentTimeMillis());
                out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
            state = LoaderState.FINISHED;
        }
    }

    /**
     * Builds a playlist of the given id and title from arrays of track data.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING,
            RUNNING,
            CANCELLED,
            FINISHED
        }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String author;
        public String artwork;
        public String description;
        public Map<String, String> extras;
        private final Playlist playlist;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Adds one track a data file, taking the other arrays' entries at the same index.
         */
        public PlaylistExpander addTracks(String[] dataFiles, String[] titles, String[] descriptions,
                                          String[] trackTypeUrls) {
            // Only PENDING moves to RUNNING, so a cancel made earlier is kept.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            // dataFiles sets the count; the other arrays must be at least as long. Cancellation is
            // checked before each track, so a cancel mid-loop keeps the tracks added so far.
            for (int i = 0; (i < dataFiles.length) && !isCancelled(); i++) {
                playlist.tracks.add(new Track(dataFiles[i], titles[i], descriptions[i], trackTypeUrls[i]));
            }
            return this;
        }

        /**
         * @return The playlist, or null once cancelled.
         */
        public Playlist build() {
            // Fields set on the expander are copied only here, so they must be assigned before
            // build.
            if (isCancelled()) {
                return null;
            }
            // Nothing but cancellation is checked, so a second call copies the fields again and
            // returns the same playlist object.
            state = ExpanderState.FINISHED;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.extras = extras;
            return playlist;
        }

        public void cancel() {
            // Sets CANCELLED from any state, even FINISHED.
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
