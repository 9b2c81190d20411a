/*
 * Receives TrackInfo for one AudioItem, copies it into the Audio571477 screen's track-info fields
 * and shows dialog 2.
 */
package com.soltevo.hamid_kasri;

final class Audio571464TrackInfoCallback implements TrackInfoCallback {
	final Audio571477 audio;

	final AudioItem item;

	Audio571464TrackInfoCallback(Audio571477 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		Audio571477.dismissTrackInfoProgress(audio);
		audio.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year blank rather than holding the previous
		// track's values.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio571477.prepareTrackInfoFields(audio);
		// The fields are filled and prepared before the flag is set and the views are refreshed,
		// so dialog 2 shows this item's values.
		audio.showingTrackInfo = true;
		Audio571477.refreshTrackInfoViews(audio);

		audio.showDialog(2);
	}
}
