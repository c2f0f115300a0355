package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads one entry out of an archive held in memory.
 */
public final class ZipUtils {
    private ZipUtils() {
    }

    /**
     * @return The entry of the zip decoded as UTF-8, or null when the zip has no such entry.
     */
    public static String unzipSingleEntry(byte[] zip, String entryName) {
        byte[] bytes = unzipSingleEntryToByteArray(zip, entryName);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * @return The bytes of the entry of the zip, or null when the zip has no such entry.
     */
    public static byte[] unzipSingleEntryToByteArray(byte[] zip, String entryName) {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (!entry.isDirectory() && entry.getName().equals(entryName)) {
                    return in.readAllBytes();
                }
            }
            return null;
        } catch (IOException e) {
            throw new FentatraException("Unable to read zip entry " + entryName, e);
        }
    }

    /**
     * @return The entry of the tar.gz decoded as UTF-8, or null when the archive has no such entry.
     */
    public static String untarGzSingleEntryToString(byte[] tarGz, String entryName) {
        try (TarArchiveInputStream in = new TarArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(tarGz)))) {
            for (TarArchiveEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // GNU tar run over "." writes names such as "./run.sh"
                String name = entry.getName().startsWith("./") ? entry.getName().substring(2) : entry.getName();
                if (entry.isFile() && name.equals(entryName)) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return null;
        } catch (IOException e) {
            throw new FentatraException("Unable to read tar.gz entry " + entryName, e);
        }
    }
}
