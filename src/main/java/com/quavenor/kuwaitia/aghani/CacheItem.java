/*
 * A mutable record that one track keeps in the download cache: the downloaded flag, file path,
 * Status and playback position in milliseconds.
 */
package com.quavenor.kuwaitia.aghani;

/**
 * One track's entry in an AudioCacheMap: whether and where it is cached, its state and the
 * saved playback position.
 */
public class CacheItem {

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    /**
     * One shared instance with downloaded false, fileName "" and state NONE, handed out for every
     * track that has no entry.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    /** Local path of the cached file, "" when none. */
    public String fileName = "";
    public Status state = Status.NONE;
    /** Saved playback position in ms. */
    public int progress;

    /** The shared item answered for a track that has no entry. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
