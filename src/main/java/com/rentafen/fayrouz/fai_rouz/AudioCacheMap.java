/*
 * Every accessor is synchronized on the map, so the loader, saver, updater and player threads can
 * share one instance through AudioCacheService. Writers go through obtain, which creates an entry
 * the first time a URI is touched. Readers fall back to CacheItem.empty() and never add an entry.
 * write and read share one binary layout, so a map saved by AudioCacheSaver reloads through
 * AudioCacheLoader.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.net.Uri;

import com.rentafen.fayrouz.fai_rouz.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps each track's URI to its CacheItem. It holds at most maxSize entries: the oldest entry past
 * that is dropped and its downloaded file deleted, which the delete listener hears of. Each state
 * change goes to the status listener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * With maxSize 0, every entry is evicted as soon as it is added, so this map never holds
     * anything.
     */
    static final AudioCacheMap NULL_CACHE_MAP = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    PlaylistLoader.StatusListener statusListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // A plain LinkedHashMap keeps insertion order, so the eldest entry is the first URI added,
        // not the least recently used one; putting an existing key again keeps its place.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With maxSize 2, a third new URI makes the size 3, so the
                // first URI is evicted and removed.
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String uri, CacheItem item) {
        // Only a downloaded entry with a file name has a file to delete; the listener hears
        // whether delete succeeded, and hears nothing for other entries.
        if (item.downloaded && item.fileName.length() > 0) {
            String path = new File(getDirectory(), item.fileName).getPath();
            boolean success = new File(path).delete();
            if (deleteListener != null) {
                deleteListener.onFileDeleted(uri, path, success);
            }
        }
    }

    /**
     * The item returned is live: callers change its fields in place under the map's lock.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI yields CacheItem.empty() rather than null, and the map is not changed.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    public synchronized String getFilename(String uri) {
        return getItem(uri).fileName;
    }

    public String getPath(String uri) {
        String filename = getFilename(uri);
        // An empty file name gives an empty path rather than the cache directory itself.
        return filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
    }

    public String getDirectory() {
        File directory = NetworkUtils.getCacheDirectory();
        return directory != null ? directory.getPath() : "";
    }

    /**
     * A file name unique to the URI that keeps the name of its last path segment.
     */
    public String createFilename(String uri) {
        // Example: for a last segment "My Song.mp3" the space becomes "_", giving the URI's hex
        // hash, "_", then "My_Song.mp3"; a URI with no path gives only the hash and "_".
        String name = Uri.parse(uri).getLastPathSegment();
        name = name != null ? name.replaceAll("[^\\w.-]", "_") : "";
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    public synchronized void setFilename(String uri, String filename) {
        obtain(uri).fileName = filename != null ? filename : "";
    }

    public synchronized void setDownloaded(String uri, boolean isDownloaded) {
        obtain(uri).downloaded = isDownloaded;
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public synchronized void setErrorState(String uri, int error, CacheState newState) {
        // The error is stored first, so a status listener called from setState already sees it.
        obtain(uri).error = error;
        setState(uri, newState);
    }

    public synchronized void setState(String uri, CacheState newState) {
        CacheItem item = obtain(uri);
        // Setting the same state again does not notify the listener.
        if (item.state != newState) {
            item.state = newState;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, newState);
            }
        }
    }

    /**
     * Takes every entry of the other map, in place of any entry here for the same URI.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // The other map is copied under its own lock and added under this one, so the two locks
        // are never held together; the CacheItem objects are then shared by both maps.
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // Adding can push older entries here past maxSize, which evicts them and deletes their
            // files.
            items.putAll(entries);
        }
    }

    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Layout: an int count, then for each entry the URI, file name, downloaded flag, state
        // name and progress; the error field is not written.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Entries go through obtain, so a URI already present is overwritten in place and new ones
        // may evict older entries; a count of zero or less reads nothing.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = obtain(in.readUTF());
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            try {
                item.state = CacheState.valueOf(in.readUTF());
            }
            catch (IllegalArgumentException exception) {
                // An unknown state name becomes an IOException, which AudioCacheLoader answers
                // with ERROR; entries read before it stay in this map.
                throw new IOException(exception);
            }
            item.progress = in.readInt();
        }
    }
}
