package com.fentatra.generator.inventory;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.IOUtils;

import java.io.File;

/**
 * One version of a runtime component, as a file of the local inventory.
 */
public class Component {
    private final ComponentId id;
    private final Version version;
    private final File file;

    public Component(ComponentId id, Version version, File file) {
        this.id = id;
        this.version = version;
        this.file = file;
    }

    public ComponentId getId() {
        return id;
    }

    public Version getVersion() {
        return version;
    }

    /**
     * @return The bytes of the component's file.
     */
    public byte[] getBytes() {
        byte[] bytes = IOUtils.copyToByteArray(file);
        if (bytes == null) {
            throw new FentatraException("Missing component file: " + file);
        }
        return bytes;
    }

    @Override
    public String toString() {
        return id + " " + version;
    }
}
