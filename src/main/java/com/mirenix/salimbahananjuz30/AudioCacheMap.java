/*
 * Keeps per-URI CacheItem records in an access-ordered LinkedHashMap capped at size entries.
 * Setters create a record on demand through record(), so a setter on a new key can push out the
 * least recently used entry, delete its file and tell deleteListener. The status setters call
 * statusListener on the caller's thread while the map's lock is held. write and read turn the
 * records into a JSON array and back, keeping recency order.
 */
package com.mirenix.salimbahananjuz30;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 *     The audio cache's records, keyed by URI, holding at most {@link #size} of them: one more
 *     drops the least recently used record and deletes its file. The map is shared between the
 *     service's thread and the cache services' worker threads, so its methods are synchronized.
 * </p>
 */
public class AudioCacheMap {
    public interface OnDeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    /** Records nothing, since it holds no record. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The cap on records; with 0, as in EMPTY, each new record is dropped by the same put that
     * adds it.
     */
    public final int size;
    /**
     * Both listeners are read into a local before use, so clearing one from another thread cannot
     * null it between the check and the call.
     */
    public volatile OnDeleteListener deleteListener;
    public volatile AudioCache.StatusListener statusListener;

    /**
     * Access order (the true argument) moves a key to the tail on get and put, so the head is
     * always the least recently used; containsKey in hasItem does not count as a use.
     */
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                    // Runs after each put; one put adds at most one key, so dropping the head once
                    // keeps the count at or below size.
                    if (size() <= size) {
                        return false;
                    }
                    File file = new File(eldest.getValue().path);
                    // An empty path or a missing file skips deletion and the listener, but the
                    // record is still dropped.
                    if (!eldest.getValue().path.isEmpty() && file.exists()) {
                        boolean deleted = file.delete();
                        OnDeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDelete(eldest.getKey(), eldest.getValue().path, deleted);
                        }
                    }
                    return true;
                }
            };

    public AudioCacheMap(int size, OnDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Called only from synchronized methods; an unknown key gets a fresh record at the tail, which
     * may evict another.
     */
    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key yields a new empty item that is not stored, so changes made to it are
        // lost.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        // Goes through getItem, so asking also marks the key as recently used.
        return getItem(key).available;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getName(String key) {
        // For an unknown key the path is empty, and so is the name.
        return new File(getPath(key)).getName();
    }

    public synchronized void setPath(String key, String path) {
        record(key).path = path;
    }

    public synchronized void setAvailable(String key, boolean available) {
        record(key).available = available;
    }

    public synchronized void setSize(String key, int size) {
        record(key).size = size;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        record(key).status = status;
        reportStatus(key, status);
    }

    public synchronized void setStatusAndSize(String key, int size, CacheItem.Status status) {
        CacheItem item = record(key);
        item.size = size;
        item.status = status;
        reportStatus(key, status);
    }

    private void reportStatus(String key, CacheItem.Status status) {
        AudioCache.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * @return The folder on external storage where downloads go.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * @return A path in the cache directory named from the key's SHA-1 digest, so that different
     * keys give different files.
     */
    public String generatePath(String key) {
        StringBuilder name = new StringBuilder();
        try {
            // Each of the 20 digest bytes becomes two lowercase hex digits, giving a 40-character
            // name; a byte of -1 formats as ff.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return new File(getDirectory(), name.toString()).getAbsolutePath();
    }

    /**
     * Copies the records of the other map into this one, replacing those of the same key.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Locks this map, then the other; the CacheItem objects are put by reference, so both maps
        // then share them, and puts past the cap evict here.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the records, least recently used first, as a JSON array.
     */
    public synchronized void write(OutputStream out) throws IOException {
        JSONArray records = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                records.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("size", item.size)
                        .put("status", item.status.name())
                        .put("available", item.available));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(records.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads records written by {@link #write(OutputStream)} into this map.
     */
    public synchronized void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The whole stream is buffered first, since JSONArray parses from the full text.
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONArray records = new JSONArray(bytes.toString(StandardCharsets.UTF_8.name()));
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                // Records are added in file order, so recency order survives a round trip; past
                // the cap, earlier ones are evicted as later ones arrive. Example: with size 2 and
                // three records, the first is dropped and its file deleted if it exists.
                CacheItem item = record(record.getString("key"));
                item.path = record.getString("path");
                item.size = record.getInt("size");
                // An unknown status name throws IllegalArgumentException, rethrown as IOException;
                // records read before the bad one stay in the map.
                item.status = CacheItem.Status.valueOf(record.getString("status"));
                item.available = record.getBoolean("available");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
