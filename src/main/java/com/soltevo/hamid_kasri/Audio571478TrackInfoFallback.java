/*
 * Runnable that replaces Audio571478's progress dialog with its track info dialog, filling only
 * the title and description from the item. It blanks artist, album, year and Shoutcast, prepares
 * the fields, sets showingTrackInfo and refreshes views before showDialog, in the same order as
 * Audio571478TrackInfoCallback.
 */
package com.soltevo.hamid_kasri;

/**
 * The result matches a null TrackInfo in Audio571478TrackInfoCallback.
 */
final class Audio571478TrackInfoFallback implements Runnable {
    final Audio571478 owner;
    final AudioItem item;

    Audio571478TrackInfoFallback(Audio571478 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio571478.AUDIO_PROGRESS_DIALOG);
        Audio571478.dismissTrackInfoProgress(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio571478.prepareTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        Audio571478.refreshTrackInfoViews(owner);
        owner.showDialog(Audio571478.AUDIO_TRACK_INFO_DIALOG);
    }
}
