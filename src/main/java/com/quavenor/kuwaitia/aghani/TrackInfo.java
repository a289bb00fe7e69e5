package com.quavenor.kuwaitia.aghani;

/** Tags read from a file or asset; a tag the track lacks is null. */
public final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
