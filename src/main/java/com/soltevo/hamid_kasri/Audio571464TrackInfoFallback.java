/*
 * Runnable that fills the Audio571477 screen's track-info fields from the AudioItem alone and
 * shows dialog 2. It runs the same steps as Audio571464TrackInfoCallback does when it gets no
 * TrackInfo.
 */
package com.soltevo.hamid_kasri;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio571464TrackInfoFallback implements Runnable {
	final AudioItem item;

	final Audio571477 audio;

	Audio571464TrackInfoFallback(Audio571477 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio571477.dismissTrackInfoProgress(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio571477.prepareTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		Audio571477.refreshTrackInfoViews(audio);

		// Every fetched field is blank here.
		audio.showDialog(2);
	}
}
