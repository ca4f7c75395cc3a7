package com.mivorio.dev731714.app806925;

final class Audio358323$18 implements Runnable {
	final Audio358323 activity;
	final AudioItem item;
	
	Audio358323$18(Audio358323 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		// Same steps as the track-info listener but with no lookup result, so every tag field is
		// blank.
		this.activity.removeDialog(3);
		Audio358323.access$5300(this.activity);		
		
		Audio358323.access$5500(this.activity);
		
		this.activity.infoTitle = this.item.title;
		
		this.activity.infoArtist = "";

		this.activity.infoAlbum = "";

		this.activity.infoYear = "";
		
		this.activity.infoComment = "";

		this.activity.infoDescription = this.item.description;
		
		Audio358323.access$5100(this.activity);

		this.activity.infoReady = true;
		
		this.activity.showDialog(2);
	}
}
