/*
 * Runs the same behaviour checks against both playlist managers, choosing one by index m into
 * MANAGERS and reaching its static methods by reflection through call(), so a single test body
 * serves both classes. run() builds a fresh service for each intent, listens on
 * LocalBroadcastManager for its result broadcasts, and returns their short names followed by the
 * status the manager persisted, which makes each expected value a single string. Cancellation is
 * injected by watching the manager's shared preferences and delivering the CANCEL intent to the
 * same instance as soon as a LOADING or EXPANDING status is written. The current playlist lives in
 * static state shared between runs.
 */
package com.Jalteria.djkaliasiskaft86losdol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * Both playlist managers, two builds of one service, driven with intents as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Index m picks both the class here and its extra-name prefix in EXTRAS, so the two lists must
     * stay in the same order.
     */
    private static final List<Class<? extends IntentService>> MANAGERS = Arrays.asList(
            Audioplayer_1601875351_0bd650f7c1_PlaylistManager.class,
            Audioplayer_1601875354_8ea781beb3_PlaylistManager.class);
    /** Each manager's private extra names, before "FILENAME" etc. */
    private static final String[] EXTRAS = {
            "com.Jalteria.djkaliasiskaft86losdol.PlaylistManager.extra.",
            "com.example.audioplayer.PlaylistManager.extra."};
    private final Application app = RuntimeEnvironment.getApplication();

    /** A saved playlist loads back FRESH with its metadata and tracks; bad saves fail. */
    @Test
    public void savesAndLoadsBack() throws Exception {
        // The steps depend on each other: the first save writes p.json, which the later load reads
        // back.
        for (int m = 0; m < 2; m++) {
            Playlist saved = playlist();
            call(m, "setCurrentPlaylist", saved);
            assertEquals("PLAYLIST_SAVED SAVED", run(m, save(m, "p.json"), null));
            // An empty filename fails the save even with a current playlist; with no current
            // playlist, a valid filename fails as well.
            assertEquals("ERROR ERROR_SAVING", run(m, save(m, ""), null));
            call(m, "setCurrentPlaylist", (Object) null);
            assertEquals("ERROR ERROR_SAVING", run(m, save(m, "q.json"), null));

            assertEquals("PLAYLIST_LOADED FRESH", run(m, load(m, "p.json"), null));
            Playlist loaded = (Playlist) call(m, "getCurrentPlaylist");
            // The load builds a new object, and describe compares every metadata field and each
            // track in order.
            assertNotSame(saved, loaded);
            assertEquals(describe(saved), describe(loaded));
        }
    }

    /** A load's refusals: too old for the max age, any age for 0, missing file, no filename. */
    @Test
    public void loadRefusesStaleMissingAndUnnamed() throws Exception {
        for (int m = 0; m < 2; m++) {
            call(m, "setCurrentPlaylist", playlist());
            run(m, save(m, "old.json"), null);
            // Sleeping 5 ms makes the file older than the 1 ms max age used on the next line.
            Thread.sleep(5);
            Intent maxAge1 = load(m, "old.json").putExtra(EXTRAS[m] + "MAX_AGE_MILLISECS", 1L);
            assertEquals("PLAYLIST_NOT_LOADED STALE", run(m, maxAge1, null));
            // Without the max-age extra, the same file loads as FRESH.
            assertEquals("PLAYLIST_LOADED FRESH", run(m, load(m, "old.json"), null));
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(m, load(m, "none.json"), null));
            assertEquals("ERROR ERROR_LOADING", run(m, load(m, ""), null));
        }
    }

    /**
     * The current playlist expands into one track per file, which AudioService gets, and it
     * saves when asked.
     */
    @Test
    public void expandsFromResourcesAndSaves() throws Exception {
        Resources res = app.getResources();
        // Four parallel arrays; track i is checked against entry i of each one.
        String[][] arrays = {res.getStringArray(R.array.track_files),
                res.getStringArray(R.array.track_titles),
                res.getStringArray(R.array.track_descriptions),
                res.getStringArray(R.array.track_types)};
        Playlist current = new Playlist("built-in", "Tones");
        current.title = "Tones for the bar";
        for (int m = 0; m < 2; m++) {
            call(m, "setCurrentPlaylist", current);
            assertEquals("PLAYLIST_EXPANDED EXPANDED", run(m, expand(m, "e.json", false), null));
            Playlist expanded = (Playlist) call(m, "getCurrentPlaylist");
            assertEquals("built-in", expanded.id);
            assertEquals(current.title, expanded.title);
            // Expansion hands the playlist object itself to AudioService's static field, not a
            // copy.
            assertSame(expanded, AudioService.playlist);
            assertEquals(arrays[0].length, expanded.tracks.size());
            for (int i = 0; i < arrays[0].length; i++) {
                AudioItem t = expanded.tracks.get(i);
                assertEquals(arrays[0][i] + arrays[1][i] + arrays[2][i] + arrays[3][i],
                        t.file + t.title + t.description + t.type);
            }

            // The first expansion replaced the current playlist, so it is reset before expanding
            // again with saving on.
            call(m, "setCurrentPlaylist", current);
            // With save set, the saved broadcast follows the expanded one within the same run.
            assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED SAVED", run(m, expand(m, "e.json", true), null));
            String saved = describe((Playlist) call(m, "getCurrentPlaylist"));
            assertEquals("PLAYLIST_LOADED FRESH", run(m, load(m, "e.json"), null));
            assertEquals(saved, describe((Playlist) call(m, "getCurrentPlaylist")));
            assertEquals(current.title, ((Playlist) call(m, "getCurrentPlaylist")).title);
        }
    }

    /** A CANCEL delivered while a load or an expansion runs stops it. */
    @Test
    public void cancelStopsRunningLoadAndExpansion() throws Exception {
        for (int m = 0; m < 2; m++) {
            Playlist current = playlist();
            call(m, "setCurrentPlaylist", current);
            run(m, save(m, "c.json"), null);
            Intent cancel = action(m, "CANCEL");
            // The cancel reaches the service only once it persists LOADING or EXPANDING, so it
            // interrupts a job that is already running.
            assertEquals("ERROR CANCELLED_LOADING", run(m, load(m, "c.json"), cancel));
            assertEquals("ERROR CANCELLED_EXPANDING", run(m, expand(m, "c.json", true), cancel));
            // Neither cancelled job changes the current playlist.
            assertEquals(current, call(m, "getCurrentPlaylist"));
        }
    }

    /** readStatus and the is* helpers answer from the persisted status. */
    @Test
    public void helpersAnswerFromPersistedStatus() throws Exception {
        for (int m = 0; m < 2; m++) {
            SharedPreferences prefs = prefs(m);
            // Clearing removes STATUS, so readStatus falls back to UNKNOWN.
            prefs.edit().clear().commit();
            assertEquals(PlaylistStatus.UNKNOWN, call(m, "readStatus", app));
            for (PlaylistStatus s : PlaylistStatus.values()) {
                // The status is stored by enum name under the key STATUS in the file that prefs(m)
                // opens.
                prefs.edit().putString("STATUS", s.name()).commit();
                boolean expanding = s == PlaylistStatus.EXPANDING;
                assertEquals(s, call(m, "readStatus", app));
                assertEquals(expanding, call(m, "isExpanding", app));
                // EXPANDING counts as loading and as saving too.
                assertEquals(expanding || s == PlaylistStatus.LOADING, call(m, "isLoading", app));
                assertEquals(expanding || s == PlaylistStatus.SAVING, call(m, "isSaving", app));
            }
        }
    }

    /**
     * Runs the intent on a new instance of manager m; with a cancel, that intent reaches the same
     * instance through onStartCommand as soon as the job's running status is persisted.
     *
     * @return the broadcasts' names and the persisted status, space-separated
     */
    private String run(int m, Intent intent, final Intent cancel) throws Exception {
        // Only create() runs here; startCommand waits until the receiver and listener are
        // registered so that no broadcast or status write is missed.
        final IntentServiceController<? extends IntentService> service =
                Robolectric.buildIntentService(MANAGERS.get(m), intent).create();
        SharedPreferences.OnSharedPreferenceChangeListener canceller =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences p, String key) {
                        // The listener fires on every key change; a LOADING or EXPANDING value
                        // sends the cancel, with start id 2 so it differs from the job's id 1.
                        if (cancel != null && p.getString(key, "").matches("(LOAD|EXPAND)ING"))
                            service.get().onStartCommand(cancel, 0, 2);
                    }
                };
        final StringBuilder names = new StringBuilder();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                // The greedy pattern removes everything up to the last dot, so an action ending in
                // ".broadcast.PLAYLIST_SAVED" appends "PLAYLIST_SAVED ".
                names.append(broadcast.getAction().replaceFirst(".*\\.", "")).append(' ');
            }
        };
        IntentFilter filter = new IntentFilter();
        // A filter with the default category still matches intents that carry no category, as well
        // as those that carry the default one.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix(m) + "broadcast." + name);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(receiver, filter);
        prefs(m).registerOnSharedPreferenceChangeListener(canceller);
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering after the run keeps later runs from cancelling through this listener or
        // appending to this builder; the status is read afterwards.
        prefs(m).unregisterOnSharedPreferenceChangeListener(canceller);
        broadcasts.unregisterReceiver(receiver);
        return names.toString() + call(m, "readStatus", app);
    }

    private Intent load(int m, String filename) throws Exception {
        // createLoadIntent takes a context and a filename, so call() finds it by its two
        // arguments.
        return (Intent) call(m, "createLoadIntent", app, filename);
    }

    private Intent save(int m, String filename) throws Exception {
        return action(m, "SAVE").putExtra(EXTRAS[m] + "FILENAME", filename);
    }

    /** The second manager's createExpandIntent; the same intent written out for the first. */
    private Intent expand(int m, String filename, boolean save) throws Exception {
        // Only the second manager's createExpandIntent is called; for the first, the same extras
        // are written out by hand under its own prefix.
        if (m == 1)
            return Audioplayer_1601875354_8ea781beb3_PlaylistManager.createExpandIntent(app,
                    filename, R.array.track_files, R.array.track_titles,
                    R.array.track_descriptions, R.array.track_types, save);
        return action(m, "EXPAND").putExtra(EXTRAS[m] + "FILENAME", filename)
                .putExtra(EXTRAS[m] + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRAS[m] + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRAS[m] + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRAS[m] + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRAS[m] + "SAVE_AFTER_EXPANDING", save);
    }

    private Intent action(int m, String name) throws Exception {
        // An explicit intent aimed at manager m, with an action such as the prefix followed by
        // "action.SAVE".
        return new Intent(prefix(m) + "action." + name, null, app, MANAGERS.get(m));
    }

    private String prefix(int m) throws Exception {
        return (String) call(m, "getActionPrefix");
    }

    /** The manager's preferences, named as its action prefix without the final dot. */
    private SharedPreferences prefs(int m) throws Exception {
        String prefix = prefix(m);
        // The prefix ends with a dot, which substring drops; mode 0 opens a private preferences
        // file.
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0);
    }

    /** Calls a static method of manager m by name. */
    private static Object call(int m, String name, Object... args) throws Exception {
        // Matches on name and argument count only, taking the first declared method that fits;
        // invoke with a null receiver works only because these methods are static.
        for (Method method : MANAGERS.get(m).getDeclaredMethods())
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
                return method.invoke(null, args);
        throw new NoSuchMethodException(name);
    }

    private static Playlist playlist() {
        // Every metadata field gets a distinct value, so describe notices any field lost on a save
        // and load.
        Playlist p = new Playlist("mix", "Mix");
        p.title = "Title";
        p.album = "Album";
        p.artist = "Artist";
        p.genre = "Genre";
        p.description = "Description";
        p.category = "Category";
        p.author = "Author";
        p.artwork = "art.png";
        p.tracks.add(new AudioItem("http://127.0.0.1/a.mp3", "A", "first", "audio/mpeg"));
        p.tracks.add(new AudioItem("http://127.0.0.1/b.ogg", "B", "second", "audio/ogg"));
        return p;
    }

    private static String describe(Playlist p) {
        // Renders id through artwork, then each track's four fields, into one string so a single
        // equals compares everything.
        StringBuilder s = new StringBuilder(Arrays.asList(p.id, p.name, p.title, p.album,
                p.artist, p.genre, p.description, p.category, p.author, p.artwork).toString());
        for (AudioItem t : p.tracks)
            s.append(Arrays.asList(t.file, t.title, t.description, t.type));
        return s.toString();
    }
}
