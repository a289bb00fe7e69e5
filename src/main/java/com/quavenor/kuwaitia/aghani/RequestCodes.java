/*
 * Hands out distinct, non-negative request codes from one process-wide atomic counter.
 */
package com.quavenor.kuwaitia.aghani;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents that must not replace each other. */
public final class RequestCodes {

    /**
     * The seed is the clock's low 24 bits, so codes tend to differ between process runs.
     */
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFFF));

    private RequestCodes() {
    }

    public static int next() {
        // The mask clears the sign bit, so codes stay non-negative even after the counter wraps.
        return NEXT.getAndIncrement() & Integer.MAX_VALUE;
    }
}
