/*
 * Passes MetadataLoader results for one AudioItem back to an Audio571477. A successful lookup
 * hands the item and the returned PlaylistTrack to showTrackInfo. An error only records the
 * failing stream URL in the owner's lastFailedStreamUrl, and only for the no-status-page and
 * malformed codes; all other errors change nothing.
 */
package com.soltevo.hamid_kasri;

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
    public final void onError(String url, int errorCode) {
        // Only codes -1 and -3 keep the stream URL in lastFailedStreamUrl. Every other code is ignored
        // and leaves lastFailedStreamUrl unchanged.
        switch (errorCode) {
            case MetadataLoader.ERROR_NO_STATUS_PAGE: {
                owner.lastFailedStreamUrl = url;
                return;
            }
            case MetadataLoader.ERROR_MALFORMED: {
                owner.lastFailedStreamUrl = url;
                return;
            }
            default: {
                return;
            }
        }
    }
}
