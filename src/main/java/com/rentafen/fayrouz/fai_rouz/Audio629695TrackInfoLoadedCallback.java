/*
 * Bound to one Audio629695 and one AudioItem, it copies a track info result into the activity's
 * fields. Title and description always come from the captured item, and only artist, album and
 * year from the result.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Shows the track info dialog once the track info lookup has finished.
 */
final class Audio629695TrackInfoLoadedCallback implements TrackInfoCallback
{
	
	Audio629695TrackInfoLoadedCallback(Audio629695 paramAudio, AudioItem paramAudioItem)
	  {
	      outer = paramAudio;
	      item = paramAudioItem;
	  }

	  @Override
	  public void onTrackInfo(TrackInfo paramTrackInfo)
	  {
		  // Dialog 3 is removed before dialog 2 is shown.
		  outer.removeDialog(3);
		  // The finished lookup's task reference is dropped before the fields are refilled.
		  outer.trackInfoTask = null;
		  outer.trackInfoTitle = item.title;

		  // A null result blanks the fields so the dialog does not show the previous track's
		  // values.
		  if (paramTrackInfo != null)
	    {
	        outer.trackInfoArtist = paramTrackInfo.artist;
	        outer.trackInfoAlbum = paramTrackInfo.album;
	        outer.trackInfoYear = paramTrackInfo.year;
	    }
		  else
	    {
	      outer.trackInfoArtist = "";
	      outer.trackInfoAlbum = "";
	      outer.trackInfoYear = "";
	    }

		  // Always cleared, because this lookup gives no stream metadata.
		  outer.trackInfoShoutcast = "";
		  outer.trackInfoDescription = item.description;

		  outer.trackInfoScrollY = 0;

		  // Set before showDialog so the dialog is built in track-info mode.
		  outer.showingTrackInfo = true;
		  // Cleared last, after every field is set and just before dialog 2 is shown.
		  outer.pendingTrackInfoItem = null;

		  outer.showDialog(2);
	  }
  

	final Audio629695 outer;
	  final AudioItem item;
}
