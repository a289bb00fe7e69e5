/*
 * Holds one playlist track's source, title, description and type, plus artist, album and year, and
 * passes between components as a Parcelable. TrackType.fromString turns resource-array names into
 * types. matches compares two items by uri, title and type. The parcel methods write and read the
 * fields in one fixed order.
 */
package com.quavenor.kuwaitia.aghani;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /**
     * Track types as the resource arrays spell them in lower case: {@code audio} (file or http(s)
     * URL), {@code asset} (file under the playlist's assets folder), {@code stream} (live stream)
     * and {@code list} (remote M3U/PLS list or RSS feed, expanded into its entries).
     */
    public enum TrackType {
        AUDIO, ASSET, STREAM, LIST;

        boolean isStream() {
            return this == STREAM;
        }

        /** Unknown or missing names give AUDIO. */
        static TrackType fromString(String name) {
            for (TrackType type : values()) {
                // Case is ignored and spaces are trimmed, so " Stream " gives STREAM; null is
                // compared as "", which equals no name.
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    /**
     * Not the same as a null item: matches rejects it by identity, so it never matches another
     * track, not even itself.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    String uri, title, description, album, artist, year;
    TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item that matches no track. */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote audio file, which the download cache can keep. */
    boolean isCacheable() {
        // Only AUDIO items with an http(s) uri qualify; STREAM and LIST items never do, even with
        // a network uri.
        return type == TrackType.AUDIO && URLUtil.isNetworkUrl(uri);
    }

    boolean hasShareableUri() {
        // Unlike isCacheable, STREAM and LIST items with a network uri count here; only ASSET is
        // left out.
        return type != TrackType.ASSET && URLUtil.isNetworkUrl(uri);
    }

    /** Same uri, title and type; never true for null or {@link #empty()}. */
    boolean matches(AudioItem other) {
        // description, album, artist and year are not compared, so two items that differ only in
        // those still match.
        return other != null && this != EMPTY && other != EMPTY && type == other.type
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    static boolean sameTrack(AudioItem first, AudioItem second) {
        return first != null && first.matches(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The read order in CREATOR must follow this write order exactly, with album, artist and
        // year after the type name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
