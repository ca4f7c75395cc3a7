package com.mivorio.dev731714.app806925;

final class TrackInfoDialogListener implements TrackInfoCallback {
	final Audio358340 audio;
	final AudioItem item;

	TrackInfoDialogListener(final Audio358340 audio1, final AudioItem item1) {
		audio = audio1;
		item = item1;
	}

	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
        audio.stopTrackInfoLookup();
        audio.trackTitle = item.title;
      if (trackInfo != null) {
      	audio.trackPerformer = trackInfo.performer;
          audio.trackCopyright = trackInfo.copyright;
          audio.trackAlbumLink = trackInfo.albumLink;
      }
      else {
      	audio.trackPerformer = "";
          audio.trackCopyright = "";
          audio.trackAlbumLink = "";
      }
      audio.trackAsin = "";
      audio.trackDescription = item.description;
      audio.updateTrackInfoViews();
      // Set after the views are updated and before refreshControls, so the controls see it.
      audio.trackInfoAvailable = true;
      audio.refreshControls();
      audio.showDialog(2);
    }
}
