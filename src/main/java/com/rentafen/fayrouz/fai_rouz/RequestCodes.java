/*
 * Keeps one counter for the whole process: codes start at 1000 and rise by one on each call, from
 * any thread.
 */
package com.rentafen.fayrouz.fai_rouz;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Every call gives a new code, so two PendingIntents
 * with equal intents are never matched and reused by the system.
 */
public final class RequestCodes {
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // After Integer.MAX_VALUE the counter wraps to negative values.
        return nextCode.getAndIncrement();
    }
}
