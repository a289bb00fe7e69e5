/*
 * One-method callback that hands a track's tags, or null, to its caller.
 */
package com.quavenor.kuwaitia.aghani;

/** Receives a file's or asset's tags on the main thread; null means the track has no tags. */
public interface TrackInfoCallback {

    void onTrackInfo(TrackInfo info);
}
