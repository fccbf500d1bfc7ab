package com.Jalteria.djkaliasiskaft86losdol;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Reads the tags of a track on the device in a background thread and answers its callback on the
 * main thread.
 */
final class TrackLoader implements Runnable {
    /**
     * The path is empty or no file is there.
     */
    static final int ERROR_FILE_NOT_FOUND = -1;
    /**
     * MediaMetadataRetriever could not read the file.
     */
    static final int ERROR_UNREADABLE = -3;

    interface LoadCallback {
        void onTrackLoaded(TrackData data);

        void onLoadError(String message, int code);
    }

    private final String path;
    private final LoadCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    TrackLoader(String path, LoadCallback callback) {
        this.path = path;
        this.callback = callback;
    }

    void start() {
        new Thread(this, "TrackLoader").start();
    }

    @Override
    public void run() {
        if (path == null || !new File(path).isFile()) {
            postError("File not found: " + path, ERROR_FILE_NOT_FOUND);
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            final TrackData data = new TrackData(retriever);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onTrackLoaded(data);
                }
            });
        } catch (RuntimeException e) {
            postError(String.valueOf(e.getMessage()), ERROR_UNREADABLE);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing more to free.
            }
        }
    }

    private void postError(final String message, final int code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLoadError(message, code);
            }
        });
    }
}
