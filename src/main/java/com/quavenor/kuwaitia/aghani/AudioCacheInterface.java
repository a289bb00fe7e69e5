/*
 * Declares the callback that gets a track key and that key's current cache status.
 */
package com.quavenor.kuwaitia.aghani;

/** What the download cache reports to those watching it. */
public interface AudioCacheInterface {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
