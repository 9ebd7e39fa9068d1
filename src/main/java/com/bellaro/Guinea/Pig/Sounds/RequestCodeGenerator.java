/*
 * Keeps one counter for the whole process and returns its next value whenever a request code is
 * wanted, so callers need no state of their own.
 */
package com.bellaro.Guinea.Pig.Sounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so two PendingIntents built for different requests
 * never match each other.
 */
public final class RequestCodeGenerator {

    /**
     * Static, so every caller in the process draws from the same count, which starts again at 0
     * whenever the process starts.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(0);

    private RequestCodeGenerator() {
    }

    /**
     * @return A code greater than every code returned before (1, 2, 3, ...). Safe to call from
     * any thread.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
