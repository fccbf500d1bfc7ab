package com.Jalteria.djkaliasiskaft86losdol;

/**
 * Told by the playlist managers about each playlist they load or expand. It plays nothing: it
 * keeps the playlist it was last told about.
 */
public class AudioService {
    /**
     * The playlist last loaded or expanded
     */
    static Playlist playlist;

    /**
     * A playlist was loaded
     *
     * @param playlist the loaded playlist
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    /**
     * A playlist was expanded
     *
     * @param playlist the expanded playlist
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
