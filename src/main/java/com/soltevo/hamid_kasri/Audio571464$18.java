package com.soltevo.hamid_kasri;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio571464$18 implements Runnable {
	final AudioItem item;

	final Audio571464 audio;

	Audio571464$18(Audio571464 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.populateTrackInfo();
		audio.showingTrackInfo = true;

		// Every fetched field is blank here.
		audio.showDialog(2);
	}
}
