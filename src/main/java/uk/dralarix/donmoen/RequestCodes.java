/*
 * A shared atomic counter starting at 100, so the first next() returns 101 and concurrent callers
 * get distinct values.
 */
package uk.dralarix.donmoen;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ each time, so no two PendingIntents built with them
 * match.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(100);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
