/*
 * Gives a client bound in the same process a way to reach the running service without the binder
 * keeping that service alive. The binder holds the service only weakly, so the service can still
 * be garbage-collected while clients hold the binder.
 */
package com.quavenor.kuwaitia.aghani;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that hands a bound client the service in this process. */
public class LocalBinder<S> extends Binder {

    /**
     * get() returns null once the service has been collected, so callers must check before use.
     */
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
