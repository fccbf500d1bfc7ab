package com.Jalteria.djkaliasiskaft86losdol;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * An {@link IntentService} that marks a downloaded track in a cache file other than the current
 * one: the map registered under EXTRA_AUDIOCACHE_FILENAME, else the one read from that file. It
 * saves the map and broadcasts SAVED, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    static final String SET_DOWNLOADED_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String SAVED_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCacheUpdater.broadcast.SAVED";
    static final String ERROR_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIOCACHE_FILENAME = "com.Jalteria.djkaliasiskaft86losdol.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.Jalteria.djkaliasiskaft86losdol.extra.KEY";
    static final String EXTRA_PATH = "com.Jalteria.djkaliasiskaft86losdol.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, as the saver is.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent && SET_DOWNLOADED_ACTION.equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA_AUDIOCACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String action = ERROR_BROADCAST_ACTION;
            try {
                AudioCacheMap cache = AudioCacheService.findCache(filename);
                if (null == cache) {
                    cache = AudioCacheMap.load(this, filename);
                }
                cache.setItemPath(key, intent.getStringExtra(EXTRA_PATH));
                cache.setItemDownloaded(key, true);
                cache.save(this, filename);
                action = SAVED_BROADCAST_ACTION;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // broadcast as an error
            }
            // The request's extras carry the key, the path and the autoplay extras.
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
        }
    }
}
