package com.lordator.fullkicaumuraibatu;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents. Each call gives a new one; the first is taken from the clock,
 * so a pending intent kept from an earlier run of the app is not matched again.
 */
final class RequestCodeGenerator {

    private static final AtomicInteger LAST = new AtomicInteger((int) (System.currentTimeMillis() & 0xffffff));

    private RequestCodeGenerator() {
    }

    static int next() {
        return LAST.incrementAndGet();
    }
}
