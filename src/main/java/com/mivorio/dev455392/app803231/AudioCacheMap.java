package com.mivorio.dev455392.app803231;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The offline cache of one cache file: a map from a track's URI to its CacheItem, holding at most
 * its capacity of entries (the least recently used one goes first, and with it its stored file).
 * It owns the directory the downloaded files go to and how they are named, and it is what the
 * cache file holds on disk.
 */
public class AudioCacheMap {
    /**
     * With capacity 0, each new entry is dropped again as soon as it is put, so this shared map
     * stays empty even when written to.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static File directory;

    /**
     * Told when the map deleted the file of an entry it dropped.
     */
    interface DeleteListener {
        void onDeleted(String uri, String path, boolean deleted);
    }

    CacheControl.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order: get and put move an entry to the end, so the eldest is the least recently
        // used; hasItem does not count as a use.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each new key is put. For example, with capacity 2, adding a third
                // track drops the least recently used one and deletes its file.
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Places the downloaded files in the app's private files; the cache service calls it when it
     * starts.
     */
    static void init(Context context) {
        directory = new File(context.getApplicationContext().getFilesDir(), "audio_cache");
    }

    private void deleteFile(String uri, CacheItem item) {
        // Only a downloaded entry with a file name owns a file on disk; other dropped entries
        // leave the disk alone.
        if (item.cached && item.fileName.length() > 0) {
            File file = new File(directory, item.fileName);
            boolean deleted = file.delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(uri, file.getAbsolutePath(), deleted);
            }
        }
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    String getDirectory() {
        return directory.getAbsolutePath();
    }

    /**
     * A file name for the track, unique per URI and keeping the name the URI ends in.
     */
    String makeFileName(String uri) {
        // For example, a URI hashing to 0x1a2b3c4d whose name guesses to song.mp3 gives
        // 1a2b3c4d_song.mp3; %08x pads to eight hex digits.
        return String.format(Locale.US, "%08x_%s", uri.hashCode(), URLUtil.guessFileName(uri, null, null));
    }

    synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The track's entry, or CacheItem.empty() when the map has none.
     */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized void setFileName(String uri, String fileName) {
        obtain(uri).fileName = fileName;
    }

    synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /**
     * Full path of the track's file, or "" when it has no file name.
     */
    synchronized String getPath(String uri) {
        String fileName = getItem(uri).fileName;
        return fileName.length() > 0 ? new File(directory, fileName).getAbsolutePath() : "";
    }

    synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).cached = downloaded;
    }

    synchronized boolean isDownloaded(String uri) {
        return getItem(uri).cached;
    }

    synchronized void setSize(String uri, int size) {
        obtain(uri).size = size;
    }

    synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    /**
     * Sets the track's state and tells the status listener when it changed.
     */
    synchronized void setStatus(String uri, CacheItem.CacheState state) {
        CacheItem item = obtain(uri);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, state);
            }
        }
    }

    synchronized void setSizeAndStatus(String uri, int size, CacheItem.CacheState state) {
        setSize(uri, size);
        setStatus(uri, state);
    }

    /**
     * Takes in the other map's entries, which are the newer ones: an entry of the other map
     * replaces this map's entry unless it has no stored file, then only its state and size are
     * taken, so a file this map knows of is not forgotten.
     */
    synchronized void merge(AudioCacheMap other) {
        // Locks this map, then the other, so neither changes while entries are copied.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (mine == null || theirs.cached) {
                    // The other map's CacheItem object itself is stored, so both maps share it
                    // afterwards.
                    items.put(entry.getKey(), theirs);
                } else {
                    mine.state = theirs.state;
                    mine.size = theirs.size;
                }
            }
        }
    }

    /**
     * Writes the map as the cache file: the entry count, then per entry its URI, file name,
     * downloaded flag, state name and size, least recently used first.
     */
    synchronized void write(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(items.size());
            // Iteration runs least recently used first, so the puts in read rebuild the same
            // order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
                out.writeInt(item.size);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads a cache file written by write into a new map of the given capacity.
     */
    static AudioCacheMap read(File file, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // Entries past the capacity are dropped while reading, and a dropped downloaded
            // entry's file is deleted.
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.obtain(in.readUTF());
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                // An unknown state name makes valueOf throw IllegalArgumentException, which is not
                // caught as an IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.size = in.readInt();
            }
        } finally {
            in.close();
        }
        return map;
    }
}
