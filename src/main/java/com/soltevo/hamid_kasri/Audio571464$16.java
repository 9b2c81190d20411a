package com.soltevo.hamid_kasri;

final class Audio571464$16 implements MetadataLoader.ResultCallback {
	final Audio571464 audio;
	final AudioItem item;

	Audio571464$16(Audio571464 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrack(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onFailure(String html, int errorCode) {
		switch (errorCode) {
			// Only error codes -3 and -1 keep the returned HTML. All other codes are dropped.
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
