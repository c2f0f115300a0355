package com.fentatra.base.payload;

/**
 * One file or folder of a payload. The payload's entries map holds it under its relative path
 * with "/", e.g. "WEB-INF/lib/x.jar".
 */
public final class PayloadEntry {
    private final long size;

    public PayloadEntry(long size) {
        this.size = size;
    }

    /**
     * @return The size in bytes, 0 for a folder.
     */
    public long getSize() {
        return size;
    }
}
