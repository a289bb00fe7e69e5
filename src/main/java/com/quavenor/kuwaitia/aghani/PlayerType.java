/*
 * Lists the ways AudioService can play a track; streaming is the only one.
 */
package com.quavenor.kuwaitia.aghani;

/** How AudioService plays a track. */
public enum PlayerType {
    STREAM
}
