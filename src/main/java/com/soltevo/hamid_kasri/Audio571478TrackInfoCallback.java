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
        // The progress dialog is removed before the track info dialog is shown.
        owner.removeDialog(Audio571478.AUDIO_PROGRESS_DIALOG);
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
        // All fields are set before prepareTrackInfoFields runs and the track info dialog opens.
        Audio571478.prepareTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        Audio571478.refreshTrackInfoViews(owner);
        owner.showDialog(Audio571478.AUDIO_TRACK_INFO_DIALOG);
    }
}
