package com.soltevo.hamid_kasri;

/**
 * Hands the loader's result for one item to the owner's showTrackInfo.
 */
final class Audio571478MetadataCallback implements MetadataLoader.ResultCallback {
    final Audio571478 owner;
    final AudioItem item;

    Audio571478MetadataCallback(Audio571478 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistTrack playlistTrack) {
        owner.showTrackInfo(item, playlistTrack);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -1 and -3 keep the returned text in lastTrackInfoHtml. Every other code is
        // ignored and leaves lastTrackInfoHtml unchanged.
        switch (i) {
            case -1: {
                owner.lastTrackInfoHtml = s;
                return;
            }
            case -3: {
                owner.lastTrackInfoHtml = s;
                return;
            }
            default: {
                return;
            }
        }
    }
}
