package com.mivorio.dev455392.app803231;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that keep each PendingIntent the app makes distinct from the others.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        // Starts at 1 and counts up for the life of the process; after a restart, codes begin
        // again at 1.
        return lastId.incrementAndGet();
    }
}
