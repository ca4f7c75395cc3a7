package com.mivorio.dev731714.app806925;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio358340 audio;
	final AudioItem item;

	EmptyTrackInfoRunnable(final Audio358340 audio1, final AudioItem item1) {
		audio = audio1;
		item = item1;
	}

	/**
	 * Shows item title and description only, with every fetched field blanked, then opens dialog
	 * 2.
	 */
	@Override public final void run() {
		audio.removeDialog(3);
      audio.stopTrackInfoLookup();
      audio.refreshControls();
      audio.trackTitle = item.title;
      audio.trackPerformer = "";
      audio.trackCopyright = "";
      audio.trackAlbumLink = "";
      audio.trackAsin = "";
      audio.trackDescription = item.description;
      audio.updateTrackInfoViews();
      audio.trackInfoAvailable = true;
      audio.showDialog(2);
	}
}
