package com.Jalteria.djkaliasiskaft86losdol;

/**
 * The track details shown in the track-info dialog besides the item's own title and description.
 */
class TrackMetadata {
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
