/*
 * Background service that loads, expands and saves one shared playlist, handling one request at a
 * time on the IntentService worker thread. onHandleIntent dispatches on the intent action. LOAD
 * goes through loadPlaylist, EXPAND builds a new list from string-array resources on top of
 * currentPlaylist, and SAVE writes currentPlaylist through savePlaylist. Each path reports its
 * outcome as a local broadcast carrying the filename, the playlist id or the status. Every status
 * change goes through setStatus, which also stores it in shared preferences so the static
 * is-loading, is-saving and is-expanding checks can read it from any context. A CANCEL intent is
 * acted on in onStartCommand, which sets volatile flags that the running worker checks.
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

public class Audioplayer_1601875351_0bd650f7c1_PlaylistManager extends IntentService
{
    /**
     * Prefs name
     */
    private static final String PREFS_NAME = "com.Jalteria.djkaliasiskaft86losdol.Audioplayer_1601875351_0bd650f7c1.PlaylistManager";
    /**
     * Action prefix
     */
    private static final String ACTION_PREFIX = PREFS_NAME + '.';
    /**
     * load action
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Expand action
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Save action
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Cancel action
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * playlist loaded broadcast
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * playlist not loaded broadcast
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * playlist saved broadcast
     */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * playlist expanded broadcast
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Error playlist broadcast
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Playlist filename
     */
    private static final String EXTRA_FILENAME = "com.Jalteria.djkaliasiskaft86losdol.PlaylistManager.extra.FILENAME";
    /**
     * Playlist status
     */
    private static final String EXTRA_STATUS = "com.Jalteria.djkaliasiskaft86losdol.PlaylistManager.extra.STATUS";
    /**
     * Playlist id
     */
    private static final String EXTRA_PLAYLIST_ID = "com.Jalteria.djkaliasiskaft86losdol.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Files resource id
     */
    private static final String EXTRA_FILES_RES_ID = "com.Jalteria.djkaliasiskaft86losdol.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Titles resource id
     */
    private static final String EXTRA_TITLES_RES_ID = "com.Jalteria.djkaliasiskaft86losdol.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Descriptions resource id
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Jalteria.djkaliasiskaft86losdol.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Track types resource id
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Jalteria.djkaliasiskaft86losdol.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Save after expand
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Jalteria.djkaliasiskaft86losdol.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum age in milliseconds the loaded playlist can be
     */
    private static final String EXTRA_MAX_AGE = "com.Jalteria.djkaliasiskaft86losdol.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Current playlist
     */
    private static Playlist currentPlaylist;
    /**
     * Current loader
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Current expander
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * whether the requested operation was cancelled
     */
    private volatile boolean cancelled;
    /**
     * Current operation status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Constructor
     */
    public Audioplayer_1601875351_0bd650f7c1_PlaylistManager()
    {
        // The name passed to IntentService names its worker thread, on which onHandleIntent runs
        // queued intents one after another.
        super(Audioplayer_1601875351_0bd650f7c1_PlaylistManager.class.getSimpleName());
    }

    /**
     * Get action prefix
     *
     * @return action prefix
     */
    public static String getActionPrefix()
    {
        // Public, unlike the other static helpers, so receivers can match this service's broadcast
        // actions by prefix.
        return ACTION_PREFIX;
    }

    /**
     * get current playlist
     *
     * @return current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        // The field is null until a load succeeds or setCurrentPlaylist is called, and it is
        // assigned before each PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast is sent.
        return currentPlaylist;
    }

    /**
     * Create a load intent
     *
     * @param context  application context
     * @param filename Playlist filename
     * @return intent with proper data and action
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1601875351_0bd650f7c1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a stored playlist however old it is; without
        // this extra, onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Is a playlist currently being expanded?
     *
     * @param context application context
     * @return true if a playlist is currently being expanded
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        // Reads the persisted status rather than the instance field, so it works from any context
        // without a reference to the running service.
        PlaylistStatus status = Audioplayer_1601875351_0bd650f7c1_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a playlist currently being loaded?
     *
     * @param context application context
     * @return true if a playlist is currently being loaded
     */
    static boolean isLoading(final ContextWrapper context)
    {
        PlaylistStatus status = Audioplayer_1601875351_0bd650f7c1_PlaylistManager.readStatus(context);
        switch (status)
        {
            // EXPANDING counts as loading here and as saving in isSaving, so callers waiting on
            // either see an expansion as busy.
            case LOADING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    /**
     * Is a playlist currently being saved?
     *
     * @param context application context
     * @return true if a playlist is currently being saved
     */
    static boolean isSaving(final ContextWrapper context)
    {
        PlaylistStatus status = Audioplayer_1601875351_0bd650f7c1_PlaylistManager.readStatus(context);
        switch (status)
        {
            case SAVING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    /**
     * Read the status for the current playlist operation
     *
     * @param context application context
     * @return status
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // PREFS_NAME and MODE_PRIVATE match persistStatus, so reader and writer use the same
        // preferences file.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // With no stored STATUS, for example before the service has ever handled a request, the
        // result stays UNKNOWN.
        if (preferences != null && preferences.contains("STATUS"))
        {
            String statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // persistStatus stores enum names, which valueOf maps back; a stored string that is
            // not a PlaylistStatus constant name would make valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Lets other code supply the list that a later EXPAND or SAVE request works on, since both
     * read currentPlaylist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1601875351_0bd650f7c1_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * load a playlist
     *
     * @param filename     filename
     * @param maxAgeMillis Maximum age in milliseconds of the cached result
     * @return loaded playlist or null
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        // A new loader is created for each call and kept in the field, so onStartCommand and
        // onDestroy can set its cancelMode while load runs.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null)
        {
            try
            {
                // The start time is taken before loading, so the age compares the stored timestamp
                // with the moment the request began.
                long startTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed())
                {
                    long savedTime = this.loader.timestamp;
                    long age = startTime - savedTime;
                    // Worked case: startTime 10,000 and timestamp 4,000 give an age of 6,000, so a
                    // maxAgeMillis of 5,000 yields STALE, while 0 or 6,000 accepts the list. A
                    // timestamp later than startTime gives a negative age, which is rejected
                    // unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent runs its cancel checks, sends
                        // PLAYLIST_LOADED and replaces currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                    { // too old to be accepted
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.isFailed())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e)
            {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // The result is non-null only in the FRESH case; onHandleIntent reads this.status to tell
        // STALE, NOT_FOUND and ERROR_LOADING apart.
        return playlist;
    }

    /**
     * save a playlist
     *
     * @param playlist current playlist
     * @param filename filename
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING report
        // below, as does an IOException from save.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING is set again here because the expand path calls this method while the status
            // is still EXPANDED.
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) return;
            try
            {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.sendSavedBroadcast(filename);
                // Returning here keeps the success path from falling through to the error report.
                return;
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        // The broadcast carries ERROR_SAVING from the status just set, plus the filename when one
        // was given.
        this.sendErrorBroadcast(filename, null);
    }

    /**
     * Set the list current status and persist it for later use in preferences
     *
     * @param status the status to set
     */
    private void setStatus(final PlaylistStatus status)
    {
        // The field is volatile because onDestroy reads it on the main thread while the worker
        // thread writes it.
        this.status = status;
        this.persistStatus("STATUS", status);
    }

    /**
     * Store a status for a given key
     *
     * @param key    key to use
     * @param status status to persist
     */
    private void persistStatus(final String key, final PlaylistStatus status)
    {
        SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is in the preferences before the
                // caller sends its broadcast, and readStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * Send an 'error' broadcast
     *
     * @param filename   playlist filename
     * @param playlistId playlist id
     */
    private void sendErrorBroadcast(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the kind of failure apart by this status name, for example ERROR_SAVING
        // or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a 'saved' broadcast
     *
     * @param filename playlist filename
     */
    private void sendSavedBroadcast(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * On create invoked
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The manager is created here, before any intent reaches onHandleIntent, so every
        // broadcast path can use it; its broadcasts stay inside the app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * On destroy
     */
    @Override
    public void onDestroy()
    {
        if (this.status != PlaylistStatus.SAVING)
        {
            // stop an unfinished load or save unless a save is in progress
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
                this.loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
        }
        // An expander that is still running or pending is cancelled whatever the status is.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();
        super.onDestroy();
    }

    /**
     * handle intent
     *
     * @param intent intent to handle
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents arrive one at a time on the worker thread, so a LOAD, an EXPAND and a SAVE never
        // overlap within this service.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before any check, so isLoading reports true from the start
                // of the request.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 60*60*24*1000 = 86,400,000 ms, which is one day;
                // createLoadIntent always passes 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE,60*60*24*1000);

                // A missing or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendErrorBroadcast(filename, null);
                    return;
                }

                Playlist playlist = this.loadPlaylist(filename,maxAgeMillis);
                // Any of three cancel signals turns the result into CANCELLED_LOADING: the flag
                // set by onStartCommand, the loader's own cancel mode, or an expander left
                // cancelled by an earlier EXPAND in this service instance.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) &&
                        (this.expander == null || !this.expander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before sending, so receivers that call
                            // getCurrentPlaylist get the new list.
                            Audioplayer_1601875351_0bd650f7c1_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    return;
                } else
                {
                    // A list that loaded FRESH is also dropped on this path and currentPlaylist is
                    // left unchanged, although loadPlaylist has already passed it to
                    // AudioService.onPlaylistLoaded.
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING makes both isLoading and isSaving report true while this request runs.
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on whatever list the last LOAD or setCurrentPlaylist left; with
                // none, the request fails with ERROR_EXPANDING and no id.
                final Playlist container = Audioplayer_1601875351_0bd650f7c1_PlaylistManager.currentPlaylist;

                if (container != null)
                {
                    // This id is the one named in every error broadcast on this path.
                    String playlistId = container.id;
                    Playlist expandedList = null;

                    // All four array resource ids are needed, since getStringArray throws
                    // Resources.NotFoundException for an id that names no array.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty. A missing
                    // filename is null, not "", so it still requests a save, which savePlaylist
                    // then reports as ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion began stops the request here, before
                    // anything is built.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, container.id);
                        return;
                    } else if (container != null)
                    {
                        Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // The expander gets the container's id and name, then its title,
                            // album, artist and genre, before any tracks are added or build is
                            // called.
                            this.expander = new Playlist.PlaylistExpander(container.id, container.name);
                            if (this.expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descs = resources.getStringArray(descsResId);
                                final String[] types = resources.getStringArray(typesResId);

                                this.expander.title = container.title;
                                this.expander.album = container.album;
                                this.expander.artist = container.artist;
                                this.expander.genre = container.genre;

                                expandedList = this.expander.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }
                    // A cancel that lands during addTracks or build is detected here and takes
                    // precedence over any list that was built.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    if (expandedList != null)
                    {
                        // EXPANDED is set first; a following save then moves the status to SAVING,
                        // and then to SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded list, before it replaces
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(expandedList);
                        if (expandedList != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // After this swap, getCurrentPlaylist and any later SAVE work on the
                            // expanded list.
                            Audioplayer_1601875351_0bd650f7c1_PlaylistManager.currentPlaylist = expandedList;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            // In this case two broadcasts go out: PLAYLIST_EXPANDED above, then
                            // SAVED or ERROR from savePlaylist.
                            this.savePlaylist(expandedList, filename);
                            return;
                        }
                    } else
                    {
                        // A null list from build, or null resources, ends as ERROR_EXPANDING.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);
                    }

                    return;
                } else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action))
            {
                // SAVING is persisted before savePlaylist's checks; savePlaylist then sets it
                // again and afterwards SAVED or ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                // SAVE always writes the shared currentPlaylist; if it is null, the request ends
                // as ERROR_SAVING.
                Playlist playlist = Audioplayer_1601875351_0bd650f7c1_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Start command
     *
     * @param intent  intent to handle
     * @param flags   flags to use
     * @param startId start id
     * @return result of the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel can reach a
        // request that the worker thread is already running.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // hint to the request that it should be cancelled
                this.cancelled = true;
                // Setting cancelMode and cancelling the expander let an operation that is in
                // progress notice the cancel; the flag covers checks made later in onHandleIntent.
                if (this.loader != null)
                    this.loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
                if (this.expander != null) this.expander.cancel();
                // Stopping the service leads to onDestroy, which again cancels any loader or
                // expander that is still active.
                this.stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
