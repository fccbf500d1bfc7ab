package com.Jalteria.djkaliasiskaft86losdol;

/**
 * The calls the player makes on the bound AudioCacheService.
 */
public interface AudioCacheApi {
    void switchCache(String filename);

    boolean downloadItem(String key);

    boolean isItemDownloaded(String key);

    String getItemPath(String key);
}
