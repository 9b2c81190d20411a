/*
 * Runnable that opens the owner's dialog 2 using only the item's title and description after
 * removing dialog 3 and dismissing progress. Artist, album, year and Shoutcast are blanked, and
 * field preparation, the showingTrackInfo flag and the view refresh run in the same order as the
 * callback.
 */
package com.soltevo.hamid_kasri;

/**
 * The result matches a null TrackInfo in Audio571477TrackInfoCallback.
 */
final class Audio571477TrackInfoFallback implements Runnable {
    final Audio571477 owner;
    final AudioItem item;

    Audio571477TrackInfoFallback(Audio571477 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio571477.dismissTrackInfoProgress(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio571477.prepareTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        Audio571477.refreshTrackInfoViews(owner);
        owner.showDialog(2);
    }
}
