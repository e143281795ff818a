package com.rentafen.fayrouz.fai_rouz;

final class Audio629669$18 implements Runnable {
	final Audio629669	outer;
	final AudioItem	item;

	Audio629669$18(Audio629669 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio629669.hideProgressIndicator(outer);
		
		Audio629669.refreshTrackInfoDisplay(outer);
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio629669.fillTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
