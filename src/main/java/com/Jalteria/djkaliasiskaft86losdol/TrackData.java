package com.Jalteria.djkaliasiskaft86losdol;

import android.media.MediaMetadataRetriever;

/**
 * The tags TrackLoader read from a track's file, which are the details the track-info dialog
 * shows; a tag the file lacks is null.
 */
final class TrackData extends TrackMetadata {
    /**
     * Reads the tags from a retriever whose data source is the track's file.
     */
    TrackData(MediaMetadataRetriever retriever) {
        super(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
