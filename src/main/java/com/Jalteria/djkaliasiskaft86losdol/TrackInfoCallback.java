package com.Jalteria.djkaliasiskaft86losdol;

final class TrackInfoCallback implements TrackInfoListener {
	final Audioplayer_1601875354_8ea781beb3 outer;
	final AudioItem audioItem;

	TrackInfoCallback(Audioplayer_1601875354_8ea781beb3 player, AudioItem item) {
		this.outer = player;
		this.audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// Dialog 3 is removed and the timeout cancelled before dialog 2 is filled and shown.
		this.outer.removeDialog(3);
		Audioplayer_1601875354_8ea781beb3.cancelTrackInfoTimeout(this.outer);
		this.outer.infoTitle = this.audioItem.title;
		// Null metadata still shows the dialog, with artist, album and year blank. The title and
		// description always come from the audio item.
		if (metadata != null) {
			this.outer.infoArtist = metadata.artist;
			this.outer.infoAlbum = metadata.album;
			this.outer.infoYear = metadata.year;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoComment = "";
		this.outer.infoDescription = this.audioItem.description;
		Audioplayer_1601875354_8ea781beb3.updateTrackInfoViews(this.outer);
		this.outer.trackInfoShown = true;
		Audioplayer_1601875354_8ea781beb3.prepareTrackInfoDialog(this.outer);
		this.outer.showDialog(2);
	}
}
