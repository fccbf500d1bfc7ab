/*
 * Runs playlist work one request at a time on the IntentService's background thread. A load reads
 * a saved playlist file, an expand builds a bigger playlist from four string-array resources on
 * top of the current one, and a save writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through readStatus and the isLoading, isExpanding and isSaving helpers. Results go
 * out as local broadcasts. A cancel request is caught in onStartCommand on the main thread, where
 * it marks the running loader or expander cancelled and stops the service.
 */
package com.Jalteria.djkaliasiskaft86losdol;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a
 * background thread.
 */
public class Audioplayer_1601875354_8ea781beb3_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance; set after a successful load or expand, and
     * read by expand and save requests.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Loader of the load or save in progress, replaced on each one; volatile because
     * onStartCommand and onDestroy read it on the main thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never reset in this instance, so any later load or expand
     * handled by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; error and not-loaded broadcasts send its name, and
     * onDestroy checks it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1601875354_8ea781beb3_PlaylistManager() {
        super("Audioplayer_1601875354_8ea781beb3_PlaylistManager");
    }
    /**
     * Names the preferences file and also forms the base of the action and broadcast names; extras
     * use their own prefix.
     */
    private static final String PREFS_NAME =
            "com.example.audioplayer.Audioplayer_1601875354_8ea781beb3." + "PlaylistManager";
    private static final String ACTION_PREFIX = PREFS_NAME + ".";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX =
            "com.example.audioplayer.PlaylistManager" + ".";

    /**
     * One day, 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a load intent has no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Key under which setStatus stores the status name in the PREFS_NAME preferences.
     */
    private static final String STATUS = "STATUS";

    /**
     * Creates an {@link Intent} for loading the playlist saved under {@code filename}.
     * The maximum age is set to 0, so the saved playlist is loaded whatever its age.
     * @param context the {@link Context} in which the {@link Intent} will be used
     * @param filename the name of the playlist file to be loaded
     * @return the newly created load {@link Intent}
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1601875354_8ea781beb3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Creates an {@link Intent} for expanding the current playlist from four string-array
     * resources, optionally saving the result under {@code filename}.
     * @param context the {@link Context} in which the {@link Intent} will be used
     * @param filename the name of the file to save the expanded playlist to
     * @param filesResId string-array resource of the track files
     * @param titlesResId string-array resource of the track titles
     * @param descriptionsResId string-array resource of the track descriptions
     * @param trackTypesResId string-array resource of the track types
     * @param saveAfterExpanding whether to save the expanded playlist
     * @return the newly created expand {@link Intent}
     */
    static Intent createExpandIntent(final Context context, final String filename,
            final int filesResId, final int titlesResId, final int descriptionsResId,
            final int trackTypesResId, final boolean saveAfterExpanding) {
        Intent intent = new Intent(ACTION_EXPAND, null, context,
                Audioplayer_1601875354_8ea781beb3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        // The expand handler ignores this flag when filename is an empty string.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    /**
     * Loads filename through a new PlaylistLoader kept in storage, so a cancel can reach it while
     * it runs. Returns the playlist, sets FRESH and notifies AudioService only when loading
     * succeeded and the saved timestamp passes the age check. Otherwise it returns null with
     * status ERROR_LOADING, STALE or NOT_FOUND, or with status unchanged when the loader was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward its age.
                long time = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled() || storage.isFailed()) {
                    if (storage.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with a maximum of 86,400,000 ms and a timestamp 90,000,000 ms before
                // time, the age is over the limit and the status becomes STALE; a timestamp later
                // than time gives a negative age and is STALE too.
                long age = time - storage.timestamp;
                // A maximum age of 0 or less means the age is not checked.
                if (maxAgeMilliseconds > 0
                        && (age < 0 || age > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status from shared preferences rather than from a service instance, so it gives
     * the last status any instance stored, or UNKNOWN when none was stored. The stored string is a
     * name() written by setStatus, which valueOf turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS)) {
            String name = sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename through a PlaylistLoader that wraps it. A null playlist or a
     * null or empty name is rejected with ERROR_SAVING and an error broadcast before any loader is
     * made. A successful write sets SAVED and broadcasts the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the loader's state alone, so the write is
        // not marked cancelled when the service is destroyed.
        setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) {
            return;
        }
        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field, which this instance's broadcasts read, and the preferences, which
     * readStatus reads from other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so the new status is stored before the
     * request goes on to its next step.
     */
    private void saveStatusPref(String key, PlaylistStatus newStatus) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so receivers can tell which operation
     * failed or was cancelled; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving, so a caller polling either helper sees an
     * expand in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast helper can rely on
        // broadcastManager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a loader that is still loading or saving as cancelled, unless the status is
        // SAVING; a pending or running expander is cancelled as well.
        if (status != PlaylistStatus.SAVING && storage != null
                && (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after loading, even when a playlist came back, so a
                    // cancel that arrived during the load wins over a success; an expander
                    // cancelled earlier in this instance also counts.
                    if (cancelled || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // Broadcasts the Intent to receivers in this app.
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist get the new one.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // Broadcasts the Intent to receivers in this app.
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding builds on the current playlist, so a load or earlier expand must have
                // set it; without one, ERROR_EXPANDING is broadcast with neither file nor id.
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlist.id;
                    // A missing resource id extra comes back as 0.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING; an empty filename turns saving off whatever the flag says.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedList = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand or onDestroy can cancel it while
                            // tracks are added; it copies the source playlist's id, title,
                            // description, category, author and artwork.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] fileNames = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                this.expander.description = playlist.description;
                                this.expander.category = playlist.category;
                                this.expander.author = playlist.author;
                                this.expander.artwork = playlist.artwork;
                                expandedList = this.expander
                                        .addTracks(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during addTracks or build is checked before the result is used, so
                    // a cancelled expansion is never installed even if build returned a list.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded list before the current playlist changes
                        // and before the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedList);
                        if (expandedList != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedList);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                            // Broadcasts the Intent to receivers in this app.
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this same worker thread after the expanded broadcast,
                        // moving the status from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedList, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the null checks in savePlaylist, which sets it again once
                // they pass.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each request arrives, before super queues it, so a cancel reaches
     * work already running on the worker thread. The cancel intent is still queued by super and
     * later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    // The load branch checks storage.isCancelled() after loadPlaylist returns and
                    // reports CANCELLED_LOADING.
                    storage.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service even with other requests queued; onDestroy then checks the
                // loader and expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
