package com.soltevo.hamid_kasri;

final class Audio571478TrackInfoCallback implements TrackInfoCallback {
    final Audio571478 owner;
    final AudioItem item;

    Audio571478TrackInfoCallback(Audio571478 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio571478.dismissTrackInfoProgress(owner);
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blank. Title and
        // description always come from the item.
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
        // All fields are assigned before prepareTrackInfoFields runs and dialog 2 opens.
        Audio571478.prepareTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        Audio571478.refreshTrackInfoViews(owner);
        owner.showDialog(2);
    }
}
