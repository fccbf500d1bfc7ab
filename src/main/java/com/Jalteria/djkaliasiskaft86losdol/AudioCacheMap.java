package com.Jalteria.djkaliasiskaft86losdol;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached tracks, keyed by the URI they are downloaded from, eldest first. Its methods are
 * synchronized because the saver and updater services read and change a map on their own
 * threads.
 */
public class AudioCacheMap {
    /**
     * A map that holds nothing; the service replaces it with a real one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Appended to an item's path to give the file FileDownloader writes until the download is
     * complete.
     */
    static final String TEMP_SUFFIX = ".part";

    /**
     * Told, on the main thread, how the delete of an evicted item's file went.
     */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * Past the capacity, the eldest item is dropped and its file, if there is one, deleted.
     */
    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                boolean full = size() > capacity;
                if (full) {
                    deleteFile(eldest.getKey(), eldest.getValue().path);
                }
                return full;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        if (null != path && new File(path).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleteComplete(boolean deleted) {
                    if (null != deleteListener) {
                        deleteListener.onDelete(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The item for the key, added when the key is new.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (null == item) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /**
     * An empty item when the key is not in the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return null != item ? item : CacheItem.getEmpty();
    }

    public CacheItem.Status getItemStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The status listener is told outside the lock.
     */
    public void setItemStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        if (null != statusListener) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setItemDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public boolean isItemDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setItemPath(String key, String path) {
        obtain(key).path = path;
    }

    public String getItemPath(String key) {
        return getItem(key).path;
    }

    /**
     * Empty when the item has no path.
     */
    public String getItemTempPath(String key) {
        String path = getItemPath(key);
        return path.length() > 0 ? path + TEMP_SUFFIX : "";
    }

    /**
     * A path in the cache directory named after the key's last segment, prefixed by the key's
     * hash so that tracks of the same name on different hosts do not clash.
     */
    public String makeNewItemPath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "-" + key.substring(key.lastIndexOf('/') + 1);
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    public synchronized void setItemSize(String key, int size) {
        obtain(key).size = size;
    }

    public void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    /**
     * The folder in the app's private files where downloaded tracks go.
     */
    public String getCacheDirectory() {
        return new File(AudioplayerApplication.context.getFilesDir(), "audio").getAbsolutePath();
    }

    /**
     * Adds every item of the other map, replacing items under the same key.
     */
    public synchronized void addAllCachedItems(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Writes the items, eldest first, as a JSON array to the named file in the app's files.
     */
    synchronized void save(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("path", item.path)
                    .put("size", item.size)
                    .put("downloaded", item.downloaded)
                    .put("status", item.status.name()));
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Reads a file written by save into a new map with the service's capacity. A missing file
     * throws FileNotFoundException; an unknown status, IllegalArgumentException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        JSONArray array = new JSONArray(new String(data, "UTF-8"));
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = object.getString("path");
            item.size = object.getInt("size");
            item.downloaded = object.getBoolean("downloaded");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            cache.items.put(object.getString("key"), item);
        }
        return cache;
    }
}
