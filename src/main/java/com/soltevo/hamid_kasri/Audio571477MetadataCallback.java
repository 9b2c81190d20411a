package com.soltevo.hamid_kasri;

/**
 * Hands the loader's result for one item to the owner's showTrackInfo.
 */
final class Audio571477MetadataCallback implements MetadataLoader.ResultCallback {
    final Audio571477 owner;
    final AudioItem item;

    Audio571477MetadataCallback(Audio571477 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistTrack playlistTrack) {
        owner.showTrackInfo(item, playlistTrack);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -1 and -3 keep the returned text in lastBadHtml. Every other code is ignored
        // and leaves lastBadHtml unchanged.
        switch (i) {
            case -1: {
                owner.lastBadHtml = s;
                return;
            }
            case -3: {
                owner.lastBadHtml = s;
                return;
            }
            default: {
                return;
            }
        }
    }
}
