package com.Jalteria.djkaliasiskaft86losdol;

/**
 * One track of an AudioCacheMap: the path of its file, its size, whether it is downloaded and
 * where its download stands.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public int size;
    public boolean downloaded;
    public Status status = Status.READY;

    /**
     * A new item with no path, not downloaded and READY; it stands for a key that is not in a map.
     */
    public static CacheItem getEmpty() {
        return new CacheItem();
    }
}
