/*
 * Immutable listener counts, bitrate and song title from a stream server's status line.
 */
package com.quavenor.kuwaitia.aghani;

/**
 * A stream server's status line (its /7.html page). The screens compare with {@link #empty()}
 * by identity: only that one instance means no status.
 */
public final class FetchResult {

    /**
     * All zeros with an empty title. A real result that also holds all zeros still does not count
     * as empty, because only identity counts.
     */
    private static final FetchResult EMPTY = new FetchResult(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the server has a source (online). */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    /**
     * The parameter order differs from the field order: currentListeners comes first, then status,
     * peak, max, unique and bitrate, so callers must pass values in that order.
     */
    FetchResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static FetchResult empty() {
        return EMPTY;
    }

    /** Never null; empty when the server names no song. */
    public String getSongTitle() {
        return songTitle;
    }
}
