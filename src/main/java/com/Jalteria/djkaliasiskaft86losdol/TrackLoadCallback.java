package com.Jalteria.djkaliasiskaft86losdol;

final class TrackLoadCallback implements TrackLoader.LoadCallback {
	final Audioplayer_1601875354_8ea781beb3 outer;
	final AudioItem audioItem;
	TrackLoadCallback(Audioplayer_1601875354_8ea781beb3 player, AudioItem item)
	  {
		 this.outer = player;
		 this.audioItem = item;
	  }
	
	@Override
	public final void onTrackLoaded(TrackData data) {
		this.outer.handleTrackData(this.audioItem, data);
	}
	
	@Override
	public final void onLoadError(String message, int code)
	{
		// Only codes -3 and -1 store the message in lastLoadError. Every other code is dropped
		// without effect.
		if ((code == -3) || (code == -1))
			this.outer.lastLoadError = message;
	}
}
