package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reading and writing whole files, streams and classpath resources.
 */
public final class IOUtils {
    private IOUtils() {
    }

    /**
     * @param resource The path of a resource on the classpath, e.g. "syslinux/menu.lst".
     * @return Its bytes. A missing resource is a bug: the library ships with all it loads.
     */
    public static byte[] copyToByteArray(String resource) {
        InputStream in = IOUtils.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new FentatraBugException("Missing resource: " + resource);
        }
        try (InputStream stream = in) {
            return stream.readAllBytes();
        } catch (IOException e) {
            throw new FentatraBugException("Unable to read resource: " + resource, e);
        }
    }

    /**
     * @return The bytes of the file, or null when it is not a regular file.
     */
    public static byte[] copyToByteArray(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new FentatraException("Unable to read " + file, e);
        }
    }

    /**
     * @return The contents of the file, decoded as UTF-8.
     */
    public static String copyToString(File file) {
        try {
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new FentatraException("Unable to read " + file, e);
        }
    }

    /**
     * Copies the stream into the file and closes the stream, even when the copy fails.
     */
    public static void copy(InputStream in, File file) {
        try (InputStream input = in; OutputStream out = Files.newOutputStream(file.toPath())) {
            input.transferTo(out);
        } catch (IOException e) {
            throw new FentatraException("Unable to write " + file, e);
        }
    }

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing left to do with a stream that can't be closed
        }
    }
}
