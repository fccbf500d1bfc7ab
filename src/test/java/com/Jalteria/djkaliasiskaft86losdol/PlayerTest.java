/*
 * Drives the player activity end to end under Robolectric. Each test calls start(), which builds
 * the activity and then runs every playlist-manager intent the activity queued, idling the main
 * looper after each one so that posted work lands. A single cache service is created per test and
 * bound in place of the real one, so taps, downloads and the test's own cache calls all reach the
 * same instance. The grid is measured and laid out at a fixed size before its children are read.
 * Helpers poll activity fields and check the info dialog's text views in a fixed order.
 */
package com.Jalteria.djkaliasiskaft86losdol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * URI of the first grid item, which a2 checks is what a tap on child 0 downloads; the cache
     * entry in downloadFirstTrack is keyed on it.
     */
    private static final String TRACK1 = "http://localhost:8086/track1.mp3";
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Process-wide state outlives a test: forget the last test's playlist and cache map.
        Audioplayer_1601875354_8ea781beb3_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache(Audioplayer_1601875354_8ea781beb3.CACHE_FILENAME, null);
        // The test keeps this instance, and the shadow binding makes every bindService to
        // AudioCacheService return its binder, so the player sees entries the test marks as
        // downloaded.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Starts the launcher and runs the playlist manager's intents as Android would. */
    private Audioplayer_1601875354_8ea781beb3 start() {
        Audioplayer_1601875354_8ea781beb3 player =
                Robolectric.buildActivity(Audioplayer_1601875354_8ea781beb3.class).setup().get();
        Intent intent;
        // Every queued intent is consumed, including those that are not run, so a later
        // getNextStartedService returns only what the test's own action starts, as a2 relies on.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(
                    Audioplayer_1601875354_8ea781beb3_PlaylistManager.class.getName())) {
                // A new service instance is built for each intent, and startCommand hands that
                // intent to it; idle() then runs the main-looper work it posts.
                Robolectric.buildIntentService(
                        Audioplayer_1601875354_8ea781beb3_PlaylistManager.class, intent)
                        .create().startCommand(0, 1);
                idle();
            }
        }
        return player;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls at most 500 times with 10 ms sleeps, about five seconds, idling the main looper
     * between checks so work posted from other threads can finish; the final assert fails the test
     * if the condition never became true.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.call());
    }

    /**
     * Exact 320 by 480 pixel specs force the RecyclerView to create child views; before layout
     * getChildAt returns null. The cast assumes the view is a RecyclerView.
     */
    private static RecyclerView laidOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 480);
        return (RecyclerView) view;
    }

    private static RecyclerView grid(Audioplayer_1601875354_8ea781beb3 player) {
        return laidOut(player.findViewById(R.id.track_grid));
    }

    /**
     * position is a child index among laid-out views, so it equals the adapter position only while
     * the first item sits at the top.
     */
    private static void longPress(Audioplayer_1601875354_8ea781beb3 player, int position) {
        grid(player).getChildAt(position).performLongClick();
        idle();
    }

    /** Asserts that dialog 2 shows title, artist, album, year and description. */
    private static void assertTrackInfo(String... expected) {
        // Takes the most recently shown dialog as the info dialog; expected must hold at least
        // five values, in the same order as ids.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        int[] ids = {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_year,
                R.id.info_description};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i],
                    ((TextView) dialog.findViewById(ids[i])).getText().toString());
        }
    }

    /** Taps the first track and marks its download done, returning the file's path. */
    private String downloadFirstTrack(Audioplayer_1601875354_8ea781beb3 player) {
        // The tap queues the download; setItemDownloaded then records it as finished without
        // FileDownloader running, so no file exists at the returned path until a test creates one.
        grid(player).getChildAt(0).performClick();
        cache.setItemDownloaded(TRACK1, true);
        return cache.getItemPath(TRACK1);
    }

    @Test
    public void a1FirstRunExpandsAndSavesTheBuiltInListAndLaterRunsLoadIt() {
        RecyclerView grid = grid(start());
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("Morning Tone", ((TextView) grid.getChildAt(0)).getText().toString());
        assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);

        // Clearing the in-memory playlist makes the second start read back the file saved by the
        // first, so status FRESH shows it was loaded rather than expanded again.
        Audioplayer_1601875354_8ea781beb3_PlaylistManager.setCurrentPlaylist(null);
        grid = grid(start());
        assertEquals("Night Tone", ((TextView) grid.getChildAt(2)).getText().toString());
        assertEquals(PlaylistStatus.FRESH,
                Audioplayer_1601875354_8ea781beb3_PlaylistManager.readStatus(app));
    }

    @Test
    public void a2TapDownloadsTheTrackIntoTheAppsCache() {
        // start() already drained the setup intents, so the tap's download is the next started
        // service.
        grid(start()).getChildAt(0).performClick();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(TRACK1, download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(Audioplayer_1601875354_8ea781beb3.CACHE_FILENAME, download.getStringExtra(
                "com.Jalteria.djkaliasiskaft86losdol.extra.AUDIO_CACHE_FILENAME"));
    }

    @Test
    public void a3LongPressOnADownloadedTrackShowsItsTags() throws Exception {
        final Audioplayer_1601875354_8ea781beb3 player = start();
        String path = downloadFirstTrack(player);
        // An empty file is enough for the path to exist; the shadow retriever answers from the
        // metadata registered for the path, not from the file contents.
        new FileOutputStream(path).close();
        ShadowMediaMetadataRetriever.addMetadata(
                path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(
                path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(
                path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        longPress(player, 0);
        // trackInfoShown is set asynchronously, so one idle is not enough and the test polls.
        waitFor(() -> player.trackInfoShown);
        // Title and description come from the playlist; artist, album and year come from the
        // retriever.
        assertTrackInfo("Morning Tone", "Tone Maker", "Tones", "2020",
                "A short placeholder track at 440 Hz.");
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void a4AdaptiveColumnsFitTheGridWidth() {
        // commit writes synchronously, so the flag is set before start() creates the activity that
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(ScreenUtils.KEY_ADAPTIVE_COLUMNS, true).commit();
        RecyclerView grid = (RecyclerView) start().findViewById(R.id.track_grid);
        // Desired column 360 / 2 = 180: 640 / 4 = 160 is nearest.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void a5SettingsFromTheMenuTurnAdaptiveColumnsOn() {
        Audioplayer_1601875354_8ea781beb3 player = start();
        assertTrue(shadowOf(player).clickMenuItem(R.id.action_settings));
        // Robolectric does not launch started activities, so the settings intent is taken and
        // built by hand.
        Intent intent = shadowOf(player).getNextStartedActivity();
        SettingsActivity settings =
                Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Laid out like the grid so the preference list has rows; row 0 is the adaptive-columns
        // switch.
        View row = laidOut(fragment.getListView()).getChildAt(0);
        // More than one line allows a long preference title to wrap.
        assertTrue(((TextView) row.findViewById(android.R.id.title)).getMaxLines() > 1);
        assertFalse(ScreenUtils.isAdaptiveColumns(app));
        row.performClick();
        assertTrue(ScreenUtils.isAdaptiveColumns(app));
    }

    @Test
    public void trackNotOnTheDeviceShowsTitleAndDescriptionOnly() {
        Audioplayer_1601875354_8ea781beb3 player = start();
        // Track 1 was never marked downloaded, so the dialog opens from playlist data with empty
        // tag fields.
        longPress(player, 1);
        assertTrackInfo("Evening Tone", "", "", "", "A short placeholder track at 550 Hz.");
        // The timeout was cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void loadErrorsKeepOnlyCodesMinusOneAndMinusThreeAndTheTimeoutToasts()
            throws Exception {
        final Audioplayer_1601875354_8ea781beb3 player = start();
        // The track is marked downloaded but no file is created, so the load fails on a missing
        // file.
        String path = downloadFirstTrack(player);
        // No file at the path: -1.
        longPress(player, 0);
        waitFor(() -> player.lastLoadError != null);
        assertTrue(player.lastLoadError.contains(path));
        // Advancing the clock by exactly the timeout fires it, which shows the failure toast and
        // drops dialogs 2 and 3.
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(Audioplayer_1601875354_8ea781beb3.TRACK_INFO_TIMEOUT_MILLIS));
        assertEquals(app.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets a dialog without dismissing it.
        assertNull(shadowOf(player).getDialogById(3));
        assertNull(shadowOf(player).getDialogById(2));
        assertFalse(player.trackInfoShown);
        // A file the retriever cannot read: -3.
        new FileOutputStream(path).close();
        // The retriever throws for this data source, and the exception's message becomes
        // lastLoadError.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        longPress(player, 0);
        waitFor(() -> "unreadable".equals(player.lastLoadError));
        // Any other code leaves the last message.
        new TrackLoadCallback(player, null).onLoadError("other", -2);
        assertEquals("unreadable", player.lastLoadError);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void adaptiveSpanCountPicksTheNearestColumnWidthAndKeepsTheFallbackBeforeLayout() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(app, 3);
        RecyclerView view = new RecyclerView(app);
        // Setting the field directly lets the manager read this view's width without the view
        // being attached to it.
        manager.recyclerViewRef = new WeakReference<>(view);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(ScreenUtils.KEY_ADAPTIVE_COLUMNS, true).commit();
        // Before layout the view's width is zero, so the fallback count passed in is returned.
        assertEquals(3, manager.calculateSpanCount(3));
        view.layout(0, 0, 500, 100);
        // Desired 360 / 3 = 120: 500 / 4 = 125 is nearest.
        assertEquals(4, manager.calculateSpanCount(3));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(ScreenUtils.KEY_ADAPTIVE_COLUMNS, false).commit();
        // With the preference off, the given count comes back unchanged even though the view now
        // has a width.
        assertEquals(3, manager.calculateSpanCount(3));
    }
}
