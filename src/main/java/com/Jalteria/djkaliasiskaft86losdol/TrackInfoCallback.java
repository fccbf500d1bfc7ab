/*
 * Listener that gets track metadata for an AudioItem and shows it in the player's track-info
 * dialog. It removes dialog 3 and cancels the info timeout, then copies the title and description
 * from the item and the artist, album and year from the metadata, then shows dialog 2.
 */
package com.Jalteria.djkaliasiskaft86losdol;

final class TrackInfoCallback implements TrackInfoListener {
	final Audioplayer_1601875354_8ea781beb3 player;
	final AudioItem audioItem;

	TrackInfoCallback(Audioplayer_1601875354_8ea781beb3 player, AudioItem item) {
		this.player = player;
		this.audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		this.player.removeDialog(3);
		Audioplayer_1601875354_8ea781beb3.cancelTrackInfoTimeout(this.player);
		this.player.infoTitle = this.audioItem.title;
		// Null metadata leaves artist, album and year as empty strings rather than null.
		if (metadata != null) {
			this.player.infoArtist = metadata.artist;
			this.player.infoAlbum = metadata.album;
			this.player.infoYear = metadata.year;
		} else {
			this.player.infoArtist = "";
			this.player.infoAlbum = "";
			this.player.infoYear = "";
		}
		this.player.infoComment = "";
		this.player.infoDescription = this.audioItem.description;
		Audioplayer_1601875354_8ea781beb3.updateTrackInfoViews(this.player);
		this.player.trackInfoShown = true;
		Audioplayer_1601875354_8ea781beb3.prepareTrackInfoDialog(this.player);
		this.player.showDialog(2);
	}
}
