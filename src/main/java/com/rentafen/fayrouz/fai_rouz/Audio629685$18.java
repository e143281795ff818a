package com.rentafen.fayrouz.fai_rouz;

final class Audio629685$18 implements Runnable {
	final /* synthetic */ Audio629685 this$0;
	
	final /* synthetic */ AudioItem val$item;
	
	Audio629685$18(Audio629685 this$0, AudioItem paramAudioItem) {
		this.this$0 = this$0;
		this.val$item = paramAudioItem;
	}
	
	@Override
	public final void run() {
		// This gives the same result as receiving null track info: dialog 2 opens with blank
		// artist, title and album for this item.
		this.this$0.removeDialog(3);
		this.this$0.unregisterTrackInfoReceiver();
		this.this$0.cancelTrackInfoTimeout();
		this.this$0.infoStationName = this.val$item.name;
		this.this$0.infoArtist = "";
		this.this$0.infoTitle = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoComment = "";
		this.this$0.infoStationUrl = this.val$item.url;
		this.this$0.saveTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
