package com.Jalteria.djkaliasiskaft86losdol;

/**
 * Shows dialog 2 with only the item's title and description. Unlike TrackInfoCallback, it prepares
 * the dialog before filling the fields.
 */
final class ShowTrackDialogTask implements Runnable {
	final Audioplayer_1601875354_8ea781beb3 outer;
	final AudioItem audioItem;

	ShowTrackDialogTask(Audioplayer_1601875354_8ea781beb3 player, AudioItem item) {
		this.outer = player;
		this.audioItem = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audioplayer_1601875354_8ea781beb3.cancelTrackInfoTimeout(this.outer);
		Audioplayer_1601875354_8ea781beb3.prepareTrackInfoDialog(this.outer);
		this.outer.infoTitle = this.audioItem.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoDescription = this.audioItem.description;
		Audioplayer_1601875354_8ea781beb3.updateTrackInfoViews(this.outer);
		this.outer.trackInfoShown = true;
		this.outer.showDialog(2);
	}
}
