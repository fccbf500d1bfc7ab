package com.Jalteria.djkaliasiskaft86losdol;

/**
 * Told about every status change of an item in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
