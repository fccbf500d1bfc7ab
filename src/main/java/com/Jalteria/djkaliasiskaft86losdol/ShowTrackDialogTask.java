/*
 * Runnable that shows the player's track-info dialog using only the AudioItem's title and
 * description, with artist, album, year and comment cleared. Dialog 3 is removed and the info
 * timeout is cancelled before the fields are filled and dialog 2 is shown.
 */
package com.Jalteria.djkaliasiskaft86losdol;

final class ShowTrackDialogTask implements Runnable {
	final Audioplayer_1601875354_8ea781beb3 player;
	final AudioItem audioItem;

	ShowTrackDialogTask(Audioplayer_1601875354_8ea781beb3 player, AudioItem item) {
		this.player = player;
		this.audioItem = item;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		Audioplayer_1601875354_8ea781beb3.cancelTrackInfoTimeout(this.player);
		Audioplayer_1601875354_8ea781beb3.prepareTrackInfoDialog(this.player);
		this.player.infoTitle = this.audioItem.title;
		this.player.infoArtist = "";
		this.player.infoAlbum = "";
		this.player.infoYear = "";
		this.player.infoComment = "";
		this.player.infoDescription = this.audioItem.description;
		Audioplayer_1601875354_8ea781beb3.updateTrackInfoViews(this.player);
		this.player.trackInfoShown = true;
		this.player.showDialog(2);
	}
}
