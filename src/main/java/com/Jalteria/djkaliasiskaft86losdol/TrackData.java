package com.Jalteria.djkaliasiskaft86losdol;

import android.media.MediaMetadataRetriever;

/**
 * The tags TrackLoader read from a track's file; a tag the file lacks is null.
 */
final class TrackData {
    final String artist;
    final String album;
    final String year;

    /**
     * Reads the tags from a retriever whose data source is the track's file.
     */
    TrackData(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
