/*
 * Takes a TrackInfo for one AudioItem and opens the owner's dialog 2 after removing dialog 3 and
 * dismissing progress. Title and description come from the item. Artist, album and year come from
 * the TrackInfo, or are blanked when it is null. The Shoutcast field is cleared, then fields are
 * prepared, showingTrackInfo is set and views are refreshed before the dialog opens.
 */
package com.soltevo.hamid_kasri;

final class Audio571477TrackInfoCallback implements TrackInfoCallback {
    final Audio571477 owner;
    final AudioItem item;

    Audio571477TrackInfoCallback(Audio571477 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio571477.dismissTrackInfoProgress(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio571477.prepareTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        Audio571477.refreshTrackInfoViews(owner);
        owner.showDialog(2);
    }
}
