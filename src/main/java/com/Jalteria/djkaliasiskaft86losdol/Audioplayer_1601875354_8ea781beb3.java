package com.Jalteria.djkaliasiskaft86losdol;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * The launcher activity: shows the playlist's tracks in a grid, downloads a tapped track into the
 * audio cache and shows a long-pressed track's info.
 */
public class Audioplayer_1601875354_8ea781beb3 extends AppCompatActivity {
    static final String PLAYLIST_FILENAME = "playlist.json";
    static final String CACHE_FILENAME = "audio_cache.json";
    static final String PLAYLIST_ID = "tracks";
    /**
     * The grid's columns when adaptive columns are off, and before the grid is laid out.
     */
    static final int COLUMN_COUNT = 2;
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    /**
     * What dialog 2 shows; set by TrackInfoCallback and ShowTrackDialogTask.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Set once dialog 2 has been filled and shown for the last request.
     */
    boolean trackInfoShown;
    /**
     * The message of the last load error with code -1 or -3.
     */
    String lastLoadError;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable trackInfoTimeout;
    private View trackInfoView;
    private RecyclerView trackGrid;
    private AudioCacheApi audioCache;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1601875354_8ea781beb3_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
                    .equals(intent.getAction())) {
                // First run: build the playlist from the built-in track list and save it.
                Playlist playlist = new Playlist(PLAYLIST_ID, PLAYLIST_FILENAME);
                playlist.title = getString(R.string.app_name);
                Audioplayer_1601875354_8ea781beb3_PlaylistManager.setCurrentPlaylist(playlist);
                startService(Audioplayer_1601875354_8ea781beb3_PlaylistManager.createExpandIntent(
                        Audioplayer_1601875354_8ea781beb3.this, PLAYLIST_FILENAME,
                        R.array.track_files, R.array.track_titles, R.array.track_descriptions,
                        R.array.track_types, true));
            } else {
                Playlist playlist =
                        Audioplayer_1601875354_8ea781beb3_PlaylistManager.getCurrentPlaylist();
                trackGrid.setAdapter(new TrackAdapter(playlist.tracks));
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCache = (AudioCacheApi) ((LocalBinder<?>) service).getService();
            audioCache.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        trackGrid = (RecyclerView) findViewById(R.id.track_grid);
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, COLUMN_COUNT));
        // The manager's broadcasts carry the default category, so the filter must name it.
        IntentFilter filter = new IntentFilter(
                Audioplayer_1601875354_8ea781beb3_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(
                Audioplayer_1601875354_8ea781beb3_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(
                Audioplayer_1601875354_8ea781beb3_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1601875354_8ea781beb3_PlaylistManager.createLoadIntent(
                this, PLAYLIST_FILENAME));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        cancelTrackInfoTimeout(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 2 shows the track info fields; dialog 3 is the progress shown while they are read.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            prepareTrackInfoDialog(this);
            updateTrackInfoViews(this);
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows dialog 3 and starts the timeout; a track in the cache has its tags read from its file,
     * any other track shows what its item holds.
     */
    @SuppressWarnings("deprecation")
    void requestTrackInfo(AudioItem item) {
        trackInfoShown = false;
        showDialog(3);
        cancelTrackInfoTimeout(this);
        trackInfoTimeout = new TrackInfoErrorTask(this);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        if (audioCache != null && audioCache.isItemDownloaded(item.file)) {
            new TrackLoader(audioCache.getItemPath(item.file), new TrackLoadCallback(this, item))
                    .start();
        } else {
            handler.post(new ShowTrackDialogTask(this, item));
        }
    }

    void handleTrackData(AudioItem item, TrackData data) {
        new TrackInfoCallback(this, item).onTrackInfo(data);
    }

    static void cancelTrackInfoTimeout(Audioplayer_1601875354_8ea781beb3 player) {
        player.handler.removeCallbacks(player.trackInfoTimeout);
    }

    /**
     * Inflates dialog 2's view once; onCreateDialog fills it when the dialog is first built.
     */
    static void prepareTrackInfoDialog(Audioplayer_1601875354_8ea781beb3 player) {
        if (player.trackInfoView == null) {
            player.trackInfoView =
                    player.getLayoutInflater().inflate(R.layout.dialog_track_info, null);
        }
    }

    /**
     * Copies the info fields into dialog 2's view, once it has been inflated.
     */
    static void updateTrackInfoViews(Audioplayer_1601875354_8ea781beb3 player) {
        View view = player.trackInfoView;
        if (view != null) {
            ((TextView) view.findViewById(R.id.info_title)).setText(player.infoTitle);
            ((TextView) view.findViewById(R.id.info_artist)).setText(player.infoArtist);
            ((TextView) view.findViewById(R.id.info_album)).setText(player.infoAlbum);
            ((TextView) view.findViewById(R.id.info_year)).setText(player.infoYear);
            ((TextView) view.findViewById(R.id.info_description)).setText(player.infoDescription);
        }
    }

    /**
     * Shows each track's title in a grid cell; a tap downloads the track into the cache, a long
     * press asks for its info.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements View.OnClickListener, View.OnLongClickListener {
        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.grid_item_track, parent, false);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = tracks.get(position);
            holder.itemView.setTag(item);
            ((TextView) holder.itemView).setText(item.title);
        }

        @Override
        public void onClick(View view) {
            if (audioCache != null) {
                audioCache.downloadItem(((AudioItem) view.getTag()).file);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            requestTrackInfo((AudioItem) view.getTag());
            return true;
        }
    }
}
