package com.Jalteria.djkaliasiskaft86losdol;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * An {@link IntentService} that writes the map registered under EXTRA_FILENAME to that file in
 * the app's files, and broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    static final String SAVED_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCacheSaver.broadcast.SAVED";
    static final String ERROR_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.Jalteria.djkaliasiskaft86losdol.extra.FILENAME";

    /**
     * Differs from the service's download notification, so that ending this foreground does not
     * remove the download progress.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must enter the foreground soon after each
     * start, on Android O and later. The channel is the one AudioCacheService creates.
     */
    static void enterForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            String action = ERROR_BROADCAST_ACTION;
            if (null != cache) {
                try {
                    cache.save(this, filename);
                    action = SAVED_BROADCAST_ACTION;
                } catch (IOException | JSONException e) {
                    // broadcast as an error
                }
            }
            // The broadcast carries the request's extras, the filename among them.
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
        }
    }
}
