package com.fentatra.base.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Identifiers that are unique on this machine.
 */
public final class IdUtils {
    private static final AtomicLong COUNTER = new AtomicLong();

    private IdUtils() {
    }

    /**
     * @return The prefix followed by this process's id, the time and a counter, e.g.
     * "file.tar.gz-4242-1765984207000-1".
     */
    public static String generateLocallyUniqueId(String prefix) {
        return prefix + "-" + ProcessHandle.current().pid() + "-" + System.currentTimeMillis() + "-" + COUNTER.incrementAndGet();
    }
}
