/*
 * Runnable that removes the player's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.Jalteria.djkaliasiskaft86losdol;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audioplayer_1601875354_8ea781beb3 player;

	TrackInfoErrorTask(Audioplayer_1601875354_8ea781beb3 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
