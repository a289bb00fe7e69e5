/*
 * Lets a screen stop a running track-info lookup early.
 */
package com.quavenor.kuwaitia.aghani;

/** A running track-info task that a screen can cancel; AsyncTask.cancel meets it. */
public interface InfoTask {

    boolean cancel(boolean mayInterruptIfRunning);
}
