/*
 * Copies the result of a track info lookup for one item into the Audio629707 activity's track info
 * fields, then opens info dialog 2. Title and description always come from the playlist item, and
 * artist, album and year come from the TrackInfo when there is one.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629707TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio629707         audio;
    final AudioItem            item;
    
    Audio629707TrackInfoLoadedCallback(Audio629707 audio, AudioItem item) {
        this.audio = audio;
        this.item  = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
    	// Dialog 3 is the progress dialog that stayed open while the lookup ran.
    	audio.removeDialog(3);
    	audio.trackInfoTask = null;
    	audio.trackInfoTitle = item.title;
    	
        if (trackInfo != null) {
        	audio.trackInfoArtist     = trackInfo.artist;
        	audio.trackInfoAlbum      = trackInfo.album;
        	audio.trackInfoYear       = trackInfo.year;
        }
        else {
        	// With no track info, the artist, album and year fields are blanked so values from an
        	// earlier item never show.
        	audio.trackInfoArtist     = "";
        	audio.trackInfoAlbum      = "";
        	audio.trackInfoYear       = "";
        }
        // Always cleared here, even when trackInfo is present.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Every field is assigned before showingTrackInfo is set and showDialog(2) is called.
        audio.showingTrackInfo = true;
        audio.gettingTrackInfo = null;
        audio.showDialog(2);
    }
}
