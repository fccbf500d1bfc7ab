/*
 * Keeps an in-memory map of cached audio items and coordinates the helper services that download
 * item files and save, load, merge or update cache files, talking to them and to clients through
 * local broadcasts. Clients bind through LocalBinder or send ACTION_* start intents. startDownload
 * enters the foreground and sends the request to FileDownloader, whose replies update item status
 * here. When the last counted download ends, a dirty map is saved and the foreground notification
 * removed. Saver and loader replies are matched against savingFilename and loadingFilename, and a
 * static registry makes each map reachable by its cache filename through findCache.
 */
package com.Jalteria.djkaliasiskaft86losdol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts both as a bound service, where onBind hands out a new LocalBinder wrapping this instance,
 * and as a started service driven by onStartCommand. All state below lives on the main thread
 * through the broadcast receivers. The exception is the static registry, which is shared by every
 * instance in the process.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Capacity handed to every AudioCacheMap this class builds: in the field initializer, in
     * onCreate when the map is missing, and in setCurrentCache when no registered map exists.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Registry of maps keyed by cache filename, created lazily by the first registerCache call.
     * Because ConcurrentHashMap rejects null keys and values, a null map is stored by removing the
     * entry instead, and empty names are ignored outright.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Stores, replaces or (for a null cache) removes the map for a filename. saveCache calls this
     * before starting the saver, so the map being written can be found by that name through
     * findCache.
     */
    public static void registerCache( String filename, AudioCacheMap cache ) {
        if (null != filename && filename.length() > 0) {
            if (null == caches) {
                caches = new ConcurrentHashMap<>();
            }
            if (null != caches) {
                if (null != cache) {
                    caches.put(filename, cache);
                } else { // cache == null
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing has registered yet, or when no map
     * is stored under that name. setCurrentCache uses the null result to decide whether to build a
     * fresh map and start a load.
     */
    public static AudioCacheMap findCache( String filename ) {
        AudioCacheMap result = null;
        if (null != filename && filename.length() > 0) {
            if (null != caches) {
                result = caches.get(filename);
            }
        }
        return result;
    }

    /**
     * Sets the "notfound_" + filename flag in the private "AudioCacheService" preferences.
     * requestMerge reads the same key and skips flagged files, and nothing in this class clears
     * the flag, so a flagged file is never asked to merge again.
     */
    private static void markNotFound(Context context, String filename) {
        if (null != filename && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes to disk in the background but updates the in-memory preferences
                    // at once, so a requestMerge call right after this already sees the flag.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Filename of the cache held in the cache field. It stays empty until switchCache or
     * setCurrentCache names one, and while it is empty saveCurrentCache has nothing to write,
     * because saveCache ignores empty names.
     */
    private String currentCacheName = "";
    /**
     * Name of the load last started by loadCache. A second request for the same name is suppressed
     * while it is set. Loader replies for other names are ignored here, and the field is cleared
     * when its load finishes, is cancelled or fails.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight. saveCache refuses a second save of the same name until a saver
     * reply with this name clears it, and replies naming any other file are ignored.
     */
    private String savingFilename;
    /**
     * Load that waits for the current save to end. Each saver reply for savingFilename starts it
     * and then empties it. loadCache and a plain loaded reply for the same name also clear it.
     */
    private String pendingLoadName = "";
    /**
     * Wall-clock millis of the last change to the current map. It is set by status changes, merges
     * and completed loads, and compared with lastSaveTime in isDirty.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports success for savingFilename. A cancelled or failed save
     * leaves it unchanged, so the map stays dirty.
     */
    private long lastSaveTime;
    /**
     * Keys of downloads this service has seen start, kept as an ArraySet and reset to null
     * whenever its last key is removed. isDownloadPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts startForegroundNotification calls not yet matched by a finished, cancelled or failed
     * download. Every decrement clamps the count at zero, and reaching zero saves the dirty map
     * and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Obtained in onCreate. Every broadcast this class sends or receives goes through it, so it
     * must be set before any receiver or send runs.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Built once by getNotificationBuilder and reused. Progress updates change and rebuild the
     * same builder rather than starting from scratch.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Each receiver field is non-null only while its receiver is registered: onCreate creates and
     * registers it, and onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Our deletion listener broadcasts a DELETED_BROADCAST_ACTION
    // when a file is successfully deleted so that listeners know.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                // A failed deletion sends an ERROR broadcast carrying the key and a localized
                // message that names the path.
                AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts out without a status listener until onCreate attaches one. onDestroy sets this field
     * to null, which is why the public accessors check it for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteListener);
    // Optional listener that is told about every status change of the current cache.
    private StatusListener listener;
    // The listener passed into the cache marks the cache as changed,
    // broadcasts the status change and passes it on to the listener above.
    private StatusListener statusListener =
            new StatusListener() {
                @Override
                public void onStatusChanged(String key, CacheItem.Status status) {
                    // Every status change, even a transient DOWNLOADING, moves lastChangeTime past
                    // lastSaveTime and so makes isDirty true.
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction(AudioCacheService.STATUSCHANGE_BROADCAST_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status travels as the enum constant's name string, so a receiver can
                    // turn it back with CacheItem.Status.valueOf.
                    intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
                    intent.putExtra(AudioCacheService.EXTRA_FILE, key);
                    localBroadcastManager.sendBroadcast(intent);
                    if (null != listener) {
                        listener.onStatusChanged(key, status);
                    }
                }
            };

    @Override
    public IBinder onBind(Intent intent) {
        // A fresh binder is built for every bind. Each one wraps this same service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // id given to the builder in getNotificationBuilder, or the download notification has no
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", // id
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is hidden on the lock screen, shows no badge, lights or vibration, and
            // has low importance, so progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a map that is missing or is the shared EMPTY instance with a fresh one, so the
        // statusListener assignment below never lands on EMPTY.
        if (null == cache || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        // The field initializer gives the map only the delete listener. Status changes reach the
        // broadcast and dirty-tracking logic only after this assignment.
        cache.statusListener = statusListener;
        // Listen for broadcasts from the downloader, saver, loader and updater.
        if (null == downloaderReceiver) {
            // Downloader replies arrive as five separate actions. All of them go to one receiver
            // that tells them apart by action.
            IntentFilter intentFilter = new IntentFilter(FILEDOWNLOADER_DOWNLOADED_BROADCAST_ACTION);
            intentFilter.addAction(FILEDOWNLOADER_DOWNLOADING_BROADCAST_ACTION);
            intentFilter.addAction(FILEDOWNLOADER_PROGRESS_BROADCAST_ACTION);
            intentFilter.addAction(FILEDOWNLOADER_CANCELLED_BROADCAST_ACTION);
            intentFilter.addAction(FILEDOWNLOADER_ERROR_BROADCAST_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (null == saverReceiver) {
            IntentFilter intentFilter = new IntentFilter(SAVER_SAVED_BROADCAST_ACTION);
            intentFilter.addAction(SAVER_CANCELLED_BROADCAST_ACTION);
            intentFilter.addAction(SAVER_ERROR_BROADCAST_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // An empty savingFilename means no save is in flight, so saver replies are ignored
                // until saveCache records a name.
                savingFilename = "";
            }
        }
        if (null == loaderReceiver) {
            IntentFilter intentFilter = new IntentFilter(LOADER_LOADED_BROADCAST_ACTION);
            intentFilter.addAction(LOADER_FILENOTFOUND_BROADCAST_ACTION);
            intentFilter.addAction(LOADER_CANCELLED_BROADCAST_ACTION);
            intentFilter.addAction(LOADER_ERROR_BROADCAST_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // An empty loadingFilename means no tracked load, so plain loader replies for
                // other files are ignored until loadCache records a name.
                loadingFilename = "";
            }
        }
        if (null == updaterReceiver) {
            IntentFilter intentFilter = new IntentFilter(UPDATER_SAVED_BROADCAST_ACTION);
            intentFilter.addAction(UPDATER_CANCELLED_BROADCAST_ACTION);
            intentFilter.addAction(UPDATER_ERROR_BROADCAST_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save. The saver's reply to that save therefore
        // reaches no receiver here, and lastSaveTime is not updated for it.
        if (null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run while cache is still set, because saveCache does nothing with a null map.
        // It starts a save only if the map is dirty.
        saveCurrentCache();
        if (null != cache) {
            // The map may still sit in the static registry after this service is gone. Clearing
            // its listeners stops it from calling back into the destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Start actions handled by onStartCommand. ACTION_START and ACTION_SET_ITEM lead to no work
     * there.
     */
    public static final String ACTION_START = "com.Jalteria.djkaliasiskaft86losdol.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.Jalteria.djkaliasiskaft86losdol.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.Jalteria.djkaliasiskaft86losdol.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.Jalteria.djkaliasiskaft86losdol.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.Jalteria.djkaliasiskaft86losdol.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.Jalteria.djkaliasiskaft86losdol.AudioCache.action.DELETE";
    /**
     * Public broadcast actions this service sends to clients through the local broadcast manager.
     */
    public static final String SAVEDCACHE_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCache.broadcast.SAVED";
    public static final String ALREADYINCACHE_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String DOWNLOADING_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCache.broadcast.DOWNLOADING";
    public static final String DOWNLOADED_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCache.broadcast.DOWNLOADED";
    public static final String DELETED_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCache.broadcast.DELETED";
    public static final String LOADEDCACHE_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCache.broadcast.LOADED";
    public static final String CANCELLEDCACHE_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCache.broadcast.CANCELLED";
    public static final String ERROR_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCache.broadcast.ERROR";
    public static final String STATUSCHANGE_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Reply actions from the downloader, saver, loader and updater services that the receivers in
     * onCreate listen for.
     */
    private static final String FILEDOWNLOADER_DOWNLOADED_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.FileDownloader.broadcast.DOWNLOADED";
    private static final String FILEDOWNLOADER_DOWNLOADING_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.FileDownloader.broadcast.DOWNLOADING";
    private static final String FILEDOWNLOADER_PROGRESS_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.FileDownloader.broadcast.PROGRESS";
    private static final String FILEDOWNLOADER_CANCELLED_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.FileDownloader.broadcast.CANCELLED";
    private static final String FILEDOWNLOADER_ERROR_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.FileDownloader.broadcast.ERROR";
    /**
     * Sent to FileDownloader by cancelDownload. The outcome comes back as a CANCELLED reply.
     */
    private static final String FILEDOWNLOADER_CANCEL_ACTION = "com.Jalteria.djkaliasiskaft86losdol.FileDownloader.action.CANCEL";
    private static final String SAVER_SAVED_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_LOADED_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILENOTFOUND_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCacheLoader.broadcast.ERROR";
    private static final String UPDATER_SAVED_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCacheUpdater.broadcast.ERROR";
    /**
     * Sent to AudioCacheUpdater when a download finishes for a cache other than the current one.
     */
    private static final String UPDATER_SET_DOWNLOADED_ACTION = "com.Jalteria.djkaliasiskaft86losdol.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Intent extras shared with clients and helper services. The private ones are used only
     * between this class and the helpers.
     */
    public static final String EXTRA_FROM_URI = "com.Jalteria.djkaliasiskaft86losdol.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.Jalteria.djkaliasiskaft86losdol.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.Jalteria.djkaliasiskaft86losdol.extra.OVERWRITE";
    public static final String EXTRA_STATUS = "com.Jalteria.djkaliasiskaft86losdol.extra.STATUS";
    public static final String EXTRA_KEY = "com.Jalteria.djkaliasiskaft86losdol.extra.KEY";
    public static final String EXTRA_PATH = "com.Jalteria.djkaliasiskaft86losdol.extra.PATH";
    public static final String EXTRA_FILE = "com.Jalteria.djkaliasiskaft86losdol.extra.FILE";
    public static final String EXTRA_FILENAME = "com.Jalteria.djkaliasiskaft86losdol.extra.FILENAME";
    public static final String EXTRA_AUTOPLAY = "com.Jalteria.djkaliasiskaft86losdol.extra.AUTOPLAY";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.Jalteria.djkaliasiskaft86losdol.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.Jalteria.djkaliasiskaft86losdol.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ACCEPT_HEADER = "com.Jalteria.djkaliasiskaft86losdol.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Jalteria.djkaliasiskaft86losdol.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.Jalteria.djkaliasiskaft86losdol.extra.ERROR_MESSAGE";
    public static final String EXTRA_MERGE_AND_DELETE = "com.Jalteria.djkaliasiskaft86losdol.extra.MERGE_AND_DELETE";
    private static final String EXTRA_PROGRESS_BYTES = "com.Jalteria.djkaliasiskaft86losdol.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.Jalteria.djkaliasiskaft86losdol.extra.TOTAL_BYTES";
    private static final String EXTRA_AUDIOCACHE_FILENAME = "com.Jalteria.djkaliasiskaft86losdol.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.Jalteria.djkaliasiskaft86losdol.extra.TIMESTAMP";

    /**
     * Every saver outcome for savingFilename ends that save and then starts any pendingLoadName
     * load. Only a successful save updates lastSaveTime, so after a cancel or an error the map
     * still counts as dirty.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if (SAVER_SAVED_BROADCAST_ACTION.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Replies for a file other than savingFilename are ignored. This includes replies
                // to a save that was superseded when a later saveCache call to another name
                // overwrote savingFilename.
                if (null != filename && filename.equals(savingFilename)) {
                    // record the time when the cache was saved
                    // so that we know not to save again
                    lastSaveTime = System.currentTimeMillis();
                    // Broadcast that the file has been saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.SAVEDCACHE_BROADCAST_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    // load the cache that was waiting for the save to finish
                    if (null != pendingLoadName && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if (SAVER_CANCELLED_BROADCAST_ACTION.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (null != filename && filename.equals(savingFilename)) {
                    // Clients receive CANCELLED with the filename and can match it to the save
                    // they asked for.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // load the cache that was waiting for the save to finish
                    if (null != pendingLoadName && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if (SAVER_ERROR_BROADCAST_ACTION.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (null != filename && filename.equals(savingFilename)) {
                    // Broadcast that the save failed
                    broadcastError();
                    savingFilename = "";
                    // load the cache that was waiting for the save to finish
                    if (null != pendingLoadName && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Loader replies come in two kinds. Plain loads, started by loadCache, are tracked through
     * loadingFilename. Merge loads, started by requestMerge, carry EXTRA_MERGE_AND_DELETE and
     * never touch loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_LOADED_BROADCAST_ACTION.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (null != filename && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                    // A merge adopts the map the loader registered under the merged filename as
                    // the current map, adds the previous in-memory items to it, and re-registers
                    // it under currentCacheName. It then deletes the merged file, flags it
                    // not-found and drops its registry entry. If no map is registered under that
                    // name, nothing happens.
                    if (merge) {
                        if (null != filename && filename.length() > 0) {
                            // Merging the current file into itself is skipped, since its data is
                            // already the current map.
                            if (!filename.equals(currentCacheName)) {
                                AudioCacheMap existingCache = findCache(filename);
                                if (null != existingCache) {
                                    if (null != existingCache) {
                                        existingCache.deleteListener = deleteListener;
                                        existingCache.statusListener = statusListener;
                                        // The previous map's items are added only when it is a
                                        // different object. Adding a map into itself would only
                                        // repeat the same items.
                                        if (existingCache != cache && null != cache) {
                                            existingCache.addAllCachedItems(cache);
                                        }
                                        cache = existingCache;
                                        // After this, saveCurrentCache writes the combined items
                                        // to the current file rather than to the merged one.
                                        registerCache(currentCacheName, cache);
                                    }
                                    // delete the merged cache file
                                    File file = getFileStreamPath(filename);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // The delete result is not used. The not-found flag and
                                        // registry removal below happen whether or not the file is
                                        // actually gone.
                                        FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onDeleteComplete(boolean result) {
                                            }
                                        });
                                        fileDeleter.execute(path);
                                    }
                                    // Stops requestMerge from starting another merge of a file
                                    // that has just been merged and deleted.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (null != filename && filename.length() > 0 && null != caches) {
                                        // The merged map now lives only under currentCacheName.
                                        // Removing the old name keeps a later findCache on it from
                                        // returning the current map.
                                        caches.remove(filename);
                                    }
                                    // mark the current cache as changed
                                    lastChangeTime = System.currentTimeMillis();
                                    // complete the merge by broadcasting the result
                                    broadcastLoaded(filename);
                                }
                            }
                        }
                    } else {
                        // A plain load counts only for the current cache, and results for any
                        // other file are ignored, though they still end that file's load. With
                        // merge true, items in the previous in-memory map are added to the loaded
                        // map when they are different objects.
                        if (filename.equals(currentCacheName)) {
                            // Put the loaded data into the current in-memory cache
                            setCurrentCache(filename, true);
                            // When the loader registered no map under this name, setCurrentCache
                            // builds a fresh map and calls loadCache. Because loadingFilename
                            // still equals this name until the lines below, no second load starts.
                            if (filename.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            // mark the current cache as changed
                            lastChangeTime = System.currentTimeMillis();
                            // broadcast that the current cache is loaded
                            broadcastLoaded(filename);
                        }
                        // A finished plain load clears tracking even when the cache has since been
                        // switched and the result was ignored above. Without this, a later load of
                        // that name would be suppressed.
                        if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if (LOADER_CANCELLED_BROADCAST_ACTION.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Only the tracked load's cancellation is reported, as CANCELLED with the
                // filename.
                if (null != filename && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if (LOADER_FILENOTFOUND_BROADCAST_ACTION.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                // For a merge load, a missing file only gets the not-found flag, so requestMerge
                // will skip it. No broadcast is sent, and loadingFilename is untouched because
                // merge loads never set it.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (null != filename && filename.equals(loadingFilename)) {
                        // Broadcast that the file was not found
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if (LOADER_ERROR_BROADCAST_ACTION.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                // Merge load errors send no broadcast, and the file is not flagged, so
                // requestMerge may try it again.
                if (!merge) {
                    if (null != filename && filename.equals(loadingFilename)) {
                        // Broadcast that the load failed
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from FileDownloader. Each one is processed if it belongs to the current
     * cache or if its URI is an item in the current map. Finished, cancelled and failed replies
     * then do the shared bookkeeping: drop the key from pendingDownloads and, when the last
     * counted download ends, save and leave the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // startDownload stamps each request with currentCacheName, so current is false for a
            // download started before a switchCache to another file.
            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIOCACHE_FILENAME);
            boolean current = null != audioCacheFilename && audioCacheFilename.equals(currentCacheName);
            if (FILEDOWNLOADER_DOWNLOADING_BROADCAST_ACTION.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (null != fromUri && fromUri.length() > 0) {
                    // only handle downloads for the current cache or for items in the cache map
                    if (current || cache.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // mark status as downloading, don't save the map yet, but update any listeners
                        cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // track this download
                        trackDownload(fromUri);
                        // broadcast that file is downloading
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(DOWNLOADING_BROADCAST_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            // These checks are separate ifs rather than else-ifs. Each action string is distinct,
            // so at most one branch runs.
            if (FILEDOWNLOADER_DOWNLOADED_BROADCAST_ACTION.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (null != fromUri && fromUri.length() > 0) {
                    // only handle downloads for the current cache or for items in the cache map
                    if (current || cache.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // set downloaded to true and status
                        // don't save the map yet, but do update any listeners
                        cache.setItemDownloaded(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // The autoplay PendingIntent fires before the bookkeeping below. A
                        // PendingIntent cancelled by its owner is silently skipped.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (null != autoplayIntent) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // only do the stuff to mark it done if we know it was started
                        boolean done = current || isDownloadPending(fromUri);
                        // done is also true for current-cache replies that were never tracked.
                        // Example: activeDownloads 1 and pending {A}; a DOWNLOADED reply for A
                        // empties the set back to null, drops the count to 0, saves if dirty and
                        // stops the foreground.
                        if (done) {
                            if (null != pendingDownloads) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        // broadcast that file is downloaded
                        broadcastDownloaded(fromUri, toPath);
                        if (done) {
                            // stop foreground at the end, if this was the last one
                            activeDownloads--;
                            // With two downloads counted, the first finish leaves 1 and the
                            // notification stays. Only the second reaches 0, triggers the save and
                            // removes the notification through stopForeground(true).
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Ask the background updater to mark the item as downloaded
                    // in the cache file it belongs to.
                    if (!current) {
                        // A download stamped with another cache filename is forwarded even when
                        // its URI is not in the current map. This forward lets AudioCacheUpdater
                        // record it in the file it belongs to, and its SAVED reply is handled by
                        // AudioCacheUpdaterReceiver.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent mergeIntent = new Intent(UPDATER_SET_DOWNLOADED_ACTION, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent) {
                                // All of the downloader's extras, including any autoplay flag and
                                // PendingIntent, are copied over first. The three explicit puts
                                // below then set the values the updater reads by name.
                                mergeIntent.putExtras(intent.getExtras());
                            }
                            mergeIntent.putExtra(EXTRA_AUDIOCACHE_FILENAME, audioCacheFilename);
                            mergeIntent.putExtra(EXTRA_KEY, fromUri);
                            mergeIntent.putExtra(EXTRA_PATH, toPath);
                            // ContextCompat uses startForegroundService on Android O and later and
                            // startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, mergeIntent);
                        }
                    }
                }
            }
            if (FILEDOWNLOADER_PROGRESS_BROADCAST_ACTION.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (null != fromUri && fromUri.length() > 0) {
                    // only handle downloads for the current cache or for items in the cache map
                    if (current || cache.containsItem(fromUri)) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        // The notification text is the last path segment. "/dir/sub/track.mp3"
                        // gives "track.mp3", a path using only backslashes splits on the last
                        // backslash, and a path with no separator is shown whole.
                        String filename = "";
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (null != path) {
                            int sep = path.lastIndexOf('/');
                            if (sep < 0) {
                                sep = path.lastIndexOf('\\');
                            }
                            filename = sep >= 0 ? path.substring(sep + 1) : path;
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so each update replaces the
                        // foreground notification instead of adding another one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if (FILEDOWNLOADER_CANCELLED_BROADCAST_ACTION.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (null != fromUri && fromUri.length() > 0) {
                    if (current || cache.containsItem(fromUri)) {
                        // mark item as cancelled
                        cache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean done = current || isDownloadPending(fromUri);
                        if (done) {
                            // we don't save the cache now
                            if (null != pendingDownloads) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        if (done) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Ends the same way as a finished download: when the last counted
                                // download stops, a dirty map is saved and the notification
                                // removed.
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if (FILEDOWNLOADER_ERROR_BROADCAST_ACTION.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (null != fromUri && fromUri.length() > 0) {
                    if (current || cache.containsItem(fromUri)) {
                        // mark item as error
                        cache.setItemStatus(fromUri, CacheItem.Status.ERROR);
                        // get the error message, with default
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty message is forwarded with the URI. Without one, the generic
                        // error with an empty EXTRA_FILE is sent.
                        if (null != errorMessage && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            broadcastIntent.putExtra(EXTRA_FILE, fromUri);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        boolean done = current || isDownloadPending(fromUri);
                        if (done) {
                            // we don't save the cache now
                            if (null != pendingDownloads) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        if (done) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads finished under another cache. Bookkeeping
     * runs only for keys in pendingDownloads, because the current flag used by the downloader
     * receiver is not available here. Only a SAVED reply fires autoplay and broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_SAVED_BROADCAST_ACTION.equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if(null != key && key.length() > 0) {
                    String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // only do the stuff to mark it done if we know it was started
                    boolean done = isDownloadPending(key);
                    if (done) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    // broadcast that file is downloaded
                    broadcastDownloaded(key, path);
                    if (done) {
                        // stop foreground at the end, if this was the last one
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if (UPDATER_CANCELLED_BROADCAST_ACTION.equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (null != key && key.length() > 0) {
                    // A cancelled or failed update sends no broadcast. It only releases the
                    // tracked key and, when it is the last one, saves and leaves the foreground.
                    boolean done = isDownloadPending(key);
                    if (done) {
                        // we don't save the cache here
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if (UPDATER_ERROR_BROADCAST_ACTION.equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (null != key && key.length() > 0) {
                    boolean done = isDownloadPending(key);
                    if (done) {
                        // we don't save the cache here
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // make sure we only save the cache if it has changed
    // since we last successfully saved it
    private void saveCurrentCache() {
        // Example: lastChangeTime 5000 and lastSaveTime 4000 make the map dirty, so a save starts.
        // isDirty stays true until the saver's success reply, but savingFilename keeps repeated
        // calls from starting a second save of the same file.
        if (isDirty()) {
            saveCache(currentCacheName, cache);
        }
    }

    /**
     * Saves whether or not the map is dirty. onStartCommand's only-if-changed check and
     * switchCache's save both come through here.
     */
    private void saveCacheTo(String toFilename) {
        saveCache(toFilename, cache);
    }

    /**
     * The cache parameter shadows the field. Only one save is tracked at a time: starting a save
     * to a second filename replaces savingFilename, so the first save's reply is then ignored.
     */
    private void saveCache(String filename, AudioCacheMap cache) {
        if (null != filename && filename.length() > 0 && null != cache) {
            if (!filename.equals(savingFilename)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // Registering first makes the map reachable under the target filename through
                // findCache before the saver starts.
                registerCache(filename, cache);
                saveIntent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Reuses the map registered for the filename when there is one. Otherwise a fresh empty map is
     * registered and a load is started. With merge, the previous in-memory items are copied into
     * the new or reused map. currentCacheName changes last.
     */
    private void setCurrentCache(String filename, boolean merge) {
        AudioCacheMap existingCache = findCache(filename);
        if (null == existingCache) {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(defaultCapacity(), deleteListener);
            cache.statusListener = statusListener;
            if (merge && null != previous) {
                cache.addAllCachedItems(previous);
            }
            registerCache(filename, cache);
            // The fresh map is registered before the load starts. A plain loaded reply for this
            // name then reuses it through findCache instead of starting another load.
            loadCache(filename);
        } else {
            existingCache.deleteListener = deleteListener;
            existingCache.statusListener = statusListener;
            if (merge) {
                if (null != cache && existingCache != cache) {
                    existingCache.addAllCachedItems(cache);
                }
            }
            cache = existingCache;
        }
        // Set last. Plain loader replies count only when their filename equals currentCacheName,
        // and they arrive later through the broadcast queue, after this assignment.
        currentCacheName = filename;
    }

    /**
     * Starts AudioCacheLoader with a plain startService call. A second request for the name
     * already in loadingFilename is dropped until that load's reply clears it.
     */
    final void loadCache(String filename) {
        if (null != filename && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intent);
                // a pending load of the same file is no longer needed
                if (filename.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * filename must be non-null, since its length is read at once. The same name does nothing.
     * With no current name, the in-memory items are merged into the new cache. Otherwise the old
     * cache is registered and saved unconditionally, then the new one is set without merging.
     * Example: switching from A to B saves A, then reuses or loads B.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (null != cache) {
                if (filename.equals(currentCacheName)) {
                    return;
                }
                if (null == currentCacheName || currentCacheName.length() <= 0 ) {
                    setCurrentCache(filename, true);
                    return;
                }
                // Save currentCacheName if not empty, then setCurrentCache.
                registerCache(currentCacheName, cache);
                saveCacheTo(currentCacheName);
            }
            // Reached even when cache is null, as after onDestroy. In that case no save happens,
            // and setCurrentCache starts from an empty map.
            setCurrentCache(filename, false);
        }
    }

    /**
     * filename must be non-null. A file flagged by markNotFound, or the current file, is never
     * requested. The load is not recorded in loadingFilename, so repeated calls each start the
     * loader, and the reply goes to the merge branch of AudioCacheLoaderReceiver.
     */
    public final void requestMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (null != prefs) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentCacheName)) {
                // Invoke the loader directly, with a merge flag.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * These delegating setters do nothing once onDestroy has cleared cache. Each change goes
     * through the map, and status changes reach statusListener.
     */
    public final void setItemDownloaded(String key, boolean downloaded) {
        if (null != cache) {
            cache.setItemDownloaded(key, downloaded);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (null != cache) {
            cache.setItemStatus(key, status);
        }
    }

    public final void setItemSize(String key, int size) {
        if (null != cache) {
            cache.setItemSize(key, size);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        if (null != cache) {
            cache.setItemSizeAndStatus(key, size, status);
        }
    }

    /**
     * Starts a download with no overwrite and no autoplay. The result has the same meaning as
     * startDownload's.
     */
    public final boolean downloadItem(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when a download for the key is already tracked, when the file is already on
     * disk, or when a download request was sent. Foreground is entered, and activeDownloads
     * counted up, only when the request is sent to FileDownloader.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        if (isDownloadPending(key)) {
            result = true;
        } else {
            // The notification is built before any check and is used only if a request is actually
            // sent. Its text starts blank and is later filled in by progress updates.
            Notification notification = getNotificationBuilder().setContentText("").build();
            if (null != cache && null != key && key.length() > 0) {
                // unless overwriting, reuse a file that was already downloaded
                boolean checkPath = !overwrite && cache.isItemDownloaded(key);
                boolean alreadyHaveIt = false;
                if (checkPath) {
                    String path = cache.getItemPath(key);
                    File file = new File(path);
                    if (file.exists()) {
                        // Set it back to ready
                        cache.setItemStatus(key, CacheItem.Status.READY);
                        broadcastAlreadyInCache(key, path);
                        alreadyHaveIt = true;
                        result = true;
                    }
                }
                if (!alreadyHaveIt) {
                    // With no network the method returns false and leaves the item's status
                    // unchanged.
                    if (NetworkUtils.isAvailable()) {
                        cache.setItemStatus(key, CacheItem.Status.QUEUED);
                        File directory = new File(cache.getCacheDirectory());
                        directory.mkdirs();
                        result = true;
                        // A new path is made and stored on the item before the intent reads it
                        // back, so the map and the downloader agree on the target file.
                        String path = cache.makeNewItemPath(key);
                        cache.setItemPath(key, path);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra(EXTRA_FROM_URI, key);
                        intent.putExtra(EXTRA_TO_PATH, cache.getItemPath(key));
                        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                        // Tags the request with the current cache. The reply's current flag in
                        // FileDownloaderReceiver depends on this tag, as does the choice to
                        // forward to the updater after a switch.
                        intent.putExtra(AudioCacheService.EXTRA_AUDIOCACHE_FILENAME, currentCacheName);
                        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                        if (null != autoplayIntent) {
                            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                        }
                        // The downloader is always told not to overwrite. The overwrite argument
                        // only decides, above, whether an existing file is reused.
                        intent.putExtra(EXTRA_OVERWRITE, false);
                        ArrayList<String> unacceptable = new ArrayList<>();
                        unacceptable.add("text/html");
                        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                        // Enters the foreground and increments activeDownloads before the download
                        // starts. Every terminal reply for this key then decrements the count
                        // once.
                        startForegroundNotification(notification);
                        startService(intent);
                        // record that we actually made the request of the downloader
                        trackDownload(key);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each query falls back to a default when cache is null after onDestroy: false, an empty
     * string, or CacheItem.getEmpty().
     */
    public final boolean containsItem(String key) {
        boolean result = false;
        if (null != cache) {
            result = cache.containsItem(key);
        }
        return result;
    }

    public final boolean isItemDownloaded(String key) {
        boolean result = false;
        if (null != cache) {
            result = cache.isItemDownloaded(key);
        }
        return result;
    }

    public final String getItemPath(String key) {
        String result = "";
        if (null != cache) {
            result = cache.getItemPath(key);
        }
        return result;
    }

    public final String getItemTempPath(String key) {
        String result = "";
        if (null != cache) {
            result = cache.getItemTempPath(key);
        }
        return result;
    }

    public final CacheItem getItem(String key) {
        if (null != cache) {
            return cache.getItem(key);
        }
        return CacheItem.getEmpty();
    }

    public final String getCacheDirectory() {
        String result = "";
        if (null != cache) {
            result = cache.getCacheDirectory();
        }
        return result;
    }

    /**
     * A null key or a null set gives false. The set is null whenever no download is tracked.
     */
    final boolean isDownloadPending(String key) {
        return null != pendingDownloads
                && key != null
                && pendingDownloads.contains(key);
    }

    /**
     * The set is created on demand, and adding a key already present changes nothing. Tracking
     * never touches activeDownloads.
     */
    private void trackDownload(String key) {
        if (null == pendingDownloads) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The status is not changed here; it becomes
     * CANCELLED when FileDownloader's reply reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (null != cache) {
            if (null != key && key.length() > 0) {
                CacheItem.Status status = cache.getItemStatus(key);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    android.content.Intent intent =
                            new android.content.Intent(FILEDOWNLOADER_CANCEL_ACTION, null,
                                    getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, key);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    // Tagged with the current cache name in the same way as startDownload, so the
                    // reply's current flag can be worked out.
                    intent.putExtra(EXTRA_AUDIOCACHE_FILENAME, currentCacheName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true once every check passes (map set, non-empty key, network available, item
     * downloaded), even if the path is empty or the background delete later fails. A missing file
     * is reset to not-downloaded and READY at once.
     */
    public final boolean deleteItem(String key) {
        boolean result = false;
        if (null != cache && null != key && key.length() > 0
                && NetworkUtils.isAvailable() && cache.isItemDownloaded(key)) {
            // erase the file, then clear the downloaded mark
            String path = cache.getItemPath(key);
            if (null != path && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteComplete(boolean deleted) {
                            // Runs when the background delete ends. A success clears the
                            // downloaded mark, sets READY and broadcasts DELETED; a failure
                            // broadcasts an error message naming the path.
                            if (deleted) {
                                cache.setItemDownloaded(key, false);
                                cache.setItemStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileDeleter.execute(path);
                } else {
                    cache.setItemDownloaded(key, false);
                    cache.setItemStatus(key, CacheItem.Status.READY);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Created once, on the "audio_cache" channel made in onCreate. It is ongoing, shows no time
     * and alerts only the first time, so progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more active download. Calling startForeground again with the same id
     * updates the existing notification instead of adding a second one.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * True only when a change is strictly newer than the last successful save. Example: change at
     * 4000 and save at 4000 gives false; change at 4001 gives true.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        // Every start intent must carry an action, since equals is called on it directly.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if(action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // only use the currentCacheName if no filename is given
            if (null == filename || filename.length() == 0) {
                // With no filename given and no current cache, filename stays empty or null, and
                // saveCacheTo and loadCache then do nothing.
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    filename = currentCacheName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without EXTRA_ONLY_IF_CHANGED the save always starts. With it, the save starts only
            // when isDirty is true.
            if (!onlyIfChanged || isDirty()) {
                saveCacheTo(filename);
            }
        } else if(action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // only use the currentCacheName if no filename is given
            if (null == filename || filename.length() == 0) {
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    filename = currentCacheName;
                }
            }
            loadCache(filename);
        } else if(action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if(action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // Goes through the same checks as a bound client's call. The boolean result is
            // dropped, and any reply reaches clients only by broadcast.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        }
        // If the system kills the process, the service is not recreated until another start intent
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * DOWNLOADED is sent from both the downloader and the updater receivers. The URI and target
     * path let clients find the file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(DOWNLOADED_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by startDownload when a downloaded file already exists at the item's path and is
     * reused.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ALREADYINCACHE_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by deleteItem's callback and the map's delete listener, so clients get the same
     * DELETED broadcast from either path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(DELETED_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries an empty EXTRA_FILE and no message. It is used for load, save and message-less
     * download errors.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Same action as broadcastError, but it carries the item key and a message.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for a plain load of the current cache and for a completed merge. In the merge case the
     * filename is the merged file's name, not currentCacheName.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(LOADEDCACHE_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for cancelled saves and cancelled plain loads, identified only by filename.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(CANCELLEDCACHE_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

}
