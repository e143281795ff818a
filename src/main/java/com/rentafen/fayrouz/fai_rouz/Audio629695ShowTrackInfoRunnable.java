/*
 * Runnable for one AudioItem on Audio629695 that removes dialog 3, drops trackInfoTask and
 * pendingTrackInfoItem, and refills the track fields before dialog 2 is shown.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio629695ShowTrackInfoRunnable implements Runnable
{

	 Audio629695ShowTrackInfoRunnable(Audio629695 paramAudio, AudioItem paramAudioItem)
	  {
	      outer = paramAudio;
	      item = paramAudioItem;
	  }

	  @Override
	  public void run()
	  {
	    outer.removeDialog(3);
	    outer.trackInfoTask = null;
	    outer.pendingTrackInfoItem = null;
	    outer.trackInfoTitle = item.title;
	    // Blank strings rather than null, so values from an earlier track do not show through.
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
	    outer.trackInfoScrollY = 0;
	    // Set before showDialog so the dialog is built in track-info mode.
	    outer.showingTrackInfo = true;
	    outer.showDialog(2);
	  }

  
	  final Audio629695 outer;
	  final AudioItem item;
}
