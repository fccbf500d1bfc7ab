package com.Jalteria.djkaliasiskaft86losdol;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String album;
    public String artist;
    public String genre;
    public String description;
    public String category;
    public String author;
    public String artwork;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's private files. The file
     * keeps the time it was saved. A cancel, set through state or cancelMode, stops a load or
     * save that is still running.
     */
    public static class PlaylistLoader {
        /**
         * What the loader is doing
         */
        public enum State { READY, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Cancel request, the second manager's name for State.CANCELLED
         */
        public enum LoadCancelMode { NONE, CANCELLED }

        public volatile State state = State.READY;
        public volatile LoadCancelMode cancelMode = LoadCancelMode.NONE;
        /**
         * Time the playlist file was saved, in milliseconds since the epoch
         */
        public long timestamp;
        private Playlist playlist;

        /**
         * Loader for a playlist to be loaded
         */
        public PlaylistLoader() {
        }

        /**
         * Loader for a playlist to be saved
         *
         * @param playlist playlist to save
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Load the playlist file; a cancelled load returns without a playlist
         *
         * @param context  context whose private files hold the playlist
         * @param filename playlist filename
         * @throws java.io.FileNotFoundException when the file is missing
         * @throws IOException                   when the file is unreadable
         */
        public void load(Context context, String filename) throws IOException {
            setState(State.LOADING);
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int count; !isCancelled() && (count = in.read(buffer)) != -1; )
                        bytes.write(buffer, 0, count);
                } finally {
                    in.close();
                }
                if (isCancelled()) return;
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
                loaded.title = json.optString("title", null);
                loaded.album = json.optString("album", null);
                loaded.artist = json.optString("artist", null);
                loaded.genre = json.optString("genre", null);
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("file", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("type", null)));
                }
                if (isCancelled()) return;
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                setState(State.DONE);
            } catch (JSONException | IOException e) {
                throw fail(e);
            }
        }

        /**
         * Save the playlist with the time of saving; a cancelled save writes nothing and throws
         *
         * @param context  context whose private files keep the playlist
         * @param filename playlist filename
         * @throws IOException when the file can't be written or the save was cancelled
         */
        public void save(Context context, String filename) throws IOException {
            setState(State.SAVING);
            try {
                long time = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", time)
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("album", playlist.album)
                        .put("artist", playlist.artist).put("genre", playlist.genre)
                        .put("description", playlist.description)
                        .put("category", playlist.category).put("author", playlist.author)
                        .put("artwork", playlist.artwork);
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                json.put("tracks", tracks);
                if (isCancelled()) throw new InterruptedIOException("Saving cancelled");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = time;
                setState(State.DONE);
            } catch (JSONException | IOException e) {
                throw fail(e);
            }
        }

        /**
         * Get the loaded playlist
         *
         * @param context application context
         * @return the playlist, null if none was loaded
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        /**
         * Reads both names a cancel can be set under
         */
        public boolean isCancelled() {
            return state == State.CANCELLED || cancelMode == LoadCancelMode.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        /**
         * Move to a new state; once cancelled, under either name, the loader stays CANCELLED
         */
        private void setState(State state) {
            this.state = isCancelled() ? State.CANCELLED : state;
        }

        /**
         * Mark the loader failed
         *
         * @param e what went wrong
         * @return the exception to throw
         */
        private IOException fail(Exception e) {
            setState(State.FAILED);
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types. It is
     * the playlist it builds, so the metadata the managers set on it is the playlist's own.
     */
    public static class PlaylistExpander extends Playlist {
        private volatile boolean running;
        private volatile boolean built;
        private volatile boolean cancelled;

        /**
         * Constructor
         *
         * @param id   playlist id
         * @param name playlist name, and its title until one is set
         */
        public PlaylistExpander(String id, String name) {
            super(id, name);
            title = name;
        }

        /**
         * Add one track per file, taking the other arrays' entries at the same index
         *
         * @return this expander
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        /**
         * Finish the expansion
         *
         * @return the expanded playlist, this, or null once cancelled
         */
        public Playlist build() {
            running = false;
            built = true;
            return cancelled ? null : this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Whether the expansion has not started yet
         */
        public boolean isPending() {
            return !running && !built;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
