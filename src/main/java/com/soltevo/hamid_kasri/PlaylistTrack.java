/*
 * Holds one stream's parsed statistics in mutable package-private int fields that are filled in
 * after construction, with an immutable song title that the constructor turns from null into "" so
 * readers never need a null check.
 */
package com.soltevo.hamid_kasri;

/**
 * A live stream's statistics from its SHOUTcast-style status line: on-air status, listener
 * figures, bitrate and the song title. empty() is the one shared "no statistics" instance, which
 * the screens compare by identity.
 */
final class PlaylistTrack {
    /**
     * Built once when the class loads; returning a fresh PlaylistTrack("") from empty() would
     * break the identity comparisons.
     */
    private static final PlaylistTrack EMPTY = new PlaylistTrack("");

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String songTitle;

    PlaylistTrack(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The song now on air; "" when the status line names none, never null. */
    String getSongTitle() {
        return songTitle;
    }

    static PlaylistTrack empty() {
        return EMPTY;
    }
}
