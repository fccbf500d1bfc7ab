package com.Jalteria.djkaliasiskaft86losdol;

final class TrackLoadCallback implements TrackLoader.LoadCallback {
	final Audioplayer_1601875354_8ea781beb3 player;
	final AudioItem audioItem;
	TrackLoadCallback(Audioplayer_1601875354_8ea781beb3 player, AudioItem item)
	  {
		 this.player = player;
		 this.audioItem = item;
	  }
	
	@Override
	public final void onTrackLoaded(TrackData data) {
		this.player.handleTrackData(this.audioItem, data);
	}
	
	@Override
	public final void onLoadError(String message, int code)
	{
		// Only codes ERROR_UNREADABLE and ERROR_FILE_NOT_FOUND store the message in lastLoadError.
		// Every other code is dropped without effect.
		if ((code == TrackLoader.ERROR_UNREADABLE) || (code == TrackLoader.ERROR_FILE_NOT_FOUND))
			this.player.lastLoadError = message;
	}
}
