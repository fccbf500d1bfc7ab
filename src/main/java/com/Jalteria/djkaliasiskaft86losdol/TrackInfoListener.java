package com.Jalteria.djkaliasiskaft86losdol;

/**
 * Receives a track's details on the main thread; metadata may be null.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackMetadata metadata);
}
