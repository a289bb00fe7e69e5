/*
 * Holds the artist, album and year tags taken from a MediaMetadataRetriever. read builds an
 * instance only when at least one tag exists, so callers test a single null instead of three.
 */
package com.quavenor.kuwaitia.aghani;

import android.media.MediaMetadataRetriever;

/** Tags read from a file or asset; a tag the track lacks is null. */
public final class TrackInfo {

    /**
     * Package-private and final, so an instance cannot change after construction.
     */
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The retriever's artist, album and year; null when it has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Any one present tag is enough, e.g. a year alone gives an instance whose artist and
        // album are null.
        return artist == null && album == null && year == null ? null : new TrackInfo(artist, album, year);
    }
}
