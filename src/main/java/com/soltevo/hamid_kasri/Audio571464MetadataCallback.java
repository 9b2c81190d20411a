/*
 * Receives the outcome of a MetadataLoader fetch for one AudioItem: a result goes to the screen's
 * showTrackInfo for that item, and an error only records its URL, and only for two error kinds.
 */
package com.soltevo.hamid_kasri;

final class Audio571464MetadataCallback implements MetadataLoader.ResultCallback {
	final Audio571477 audio;
	final AudioItem item;

	Audio571464MetadataCallback(Audio571477 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(PlaylistTrack metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
			// Only error codes -3 and -1 keep the stream URL. All other codes are dropped.
			case MetadataLoader.ERROR_MALFORMED:
			case MetadataLoader.ERROR_NO_STATUS_PAGE:
				audio.lastFailedStreamUrl = url;
				break;
			default:
				break;
		}
	}
}
