/*
 * Immutable description of one playlist track that can travel in a Parcel and be compared as a
 * value. Type classifies the uri: ASSET plays from the app's assets, the others from the network,
 * and M3U entries are expanded by the playlist builder. matches compares only uri and type, to
 * find the same track, while equals and hashCode compare every field.
 */
package com.soltevo.hamid_kasri;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist: its uri (an asset file name or an http URL), its kind and the texts
 * shown for it. A value: two items with the same fields are equal.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, parsed from the strings of the {@code *_track_types} arrays. */
    public enum Type {
        ASSET, REMOTE, LIVE, M3U;

        /** "asset", "remote", "live" or "m3u" (any case). */
        public static Type fromString(String name) {
            // Whitespace is trimmed, and Locale.US makes upper-casing the same on every device
            // locale; " live " gives LIVE, while an unknown name such as "stream" throws
            // IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** An entry that {@link Playlist.PlaylistBuilder#addTracks} fetches and expands into tracks. */
        public boolean isExpandable() {
            return this == M3U;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", Type.ASSET, "", "", "", "", "");

    public final String uri;
    public final Type type;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;

    public AudioItem(String uri, Type type, String title, String description, String album, String artist, String year) {
        this.uri = uri;
        this.type = type;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    /** A shared item with blank fields that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        // Two nulls are equal; a null and an item are not.
        return a == null ? b == null : a.equals(b);
    }

    /** Played from the network (a remote file or a live stream), not from the assets. */
    public boolean isRemote() {
        // REMOTE, LIVE and M3U all count as remote.
        return type != Type.ASSET;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** The uri is a web address worth adding to shared text. */
    public boolean isShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The same track as {@code other}: same uri and type. Never true for {@link #empty()} or null. */
    public boolean matches(AudioItem other) {
        // Unlike equals, the titles and other texts are ignored, so an item whose texts changed
        // still matches.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri) && type == other.type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // The type is compared by identity as an enum, and the strings by null-safe equality.
        return type == other.type && same(uri, other.uri) && same(title, other.title)
                && same(description, other.description) && same(album, other.album)
                && same(artist, other.artist) && same(year, other.year);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields as equals, so equal items hash alike.
        return Arrays.hashCode(new Object[]{uri, type, title, description, album, artist, year});
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        // A null type is written as a null string and restored as null.
        out.writeString(type == null ? null : type.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String type = in.readString();
            // Java evaluates the arguments left to right, so the five readString calls take title,
            // description, album, artist and year in write order; the type name goes back through
            // valueOf, not fromString.
            return new AudioItem(uri, type == null ? null : Type.valueOf(type), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
