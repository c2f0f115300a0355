package com.fentatra.generator.payload;

import com.fentatra.base.payload.PayloadEntry;

import java.io.File;
import java.util.Map;

/**
 * A payload laid out in a folder. A live one is not copied into the image but reached at /live,
 * so that changes to the folder show at once.
 */
public abstract class DirectoryPayload implements Payload {
    protected final File file;
    protected final Map<String, PayloadEntry> entries;
    protected final boolean live;

    /**
     * @param payloadSize The folder's size in bytes, which its entries add up to.
     */
    protected DirectoryPayload(File file, long payloadSize, Map<String, PayloadEntry> entries, boolean live) {
        this.file = file;
        this.entries = entries;
        this.live = live;
    }
}
