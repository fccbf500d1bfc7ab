package com.Jalteria.djkaliasiskaft86losdol;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that reads the cache file EXTRA_FILENAME into a new map, registers it
 * under that name and broadcasts LOADED; FILE_NOT_FOUND for a missing file, ERROR for an
 * unreadable one. Every broadcast carries the filename and the EXTRA_MERGE_AND_DELETE flag back.
 */
public class AudioCacheLoader extends IntentService {
    static final String LOADED_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCacheLoader.broadcast.LOADED";
    static final String FILENOTFOUND_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String ERROR_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.Jalteria.djkaliasiskaft86losdol.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.Jalteria.djkaliasiskaft86losdol.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            String action;
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
                action = LOADED_BROADCAST_ACTION;
            } catch (FileNotFoundException e) {
                action = FILENOTFOUND_BROADCAST_ACTION;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                action = ERROR_BROADCAST_ACTION;
            }
            // The request's extras are the filename and the merge flag.
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
        }
    }
}
