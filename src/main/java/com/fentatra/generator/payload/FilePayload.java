package com.fentatra.generator.payload;

import com.fentatra.base.payload.PayloadEntry;

import java.io.File;
import java.util.Map;

/**
 * A payload packed in one archive file, held in memory.
 */
public abstract class FilePayload implements Payload {
    protected final File file;
    protected final byte[] bytes;
    protected final Map<String, PayloadEntry> entries;
    /**
     * The file's name, e.g. "myapp.tar.gz".
     */
    protected final String name;

    protected FilePayload(File file, byte[] bytes, Map<String, PayloadEntry> entries) {
        this.file = file;
        this.bytes = bytes;
        this.entries = entries;
        this.name = file.getName();
    }
}
