/*
 * Picks the payload class for a file or folder. create first classifies the path by whether it is
 * a folder and by its name's ending. It then lists the entries as a sorted map from
 * slash-separated relative path to size, and offers that map to each payload class's supports
 * check in a fixed order; the first class to accept builds the payload. Folder listings come from
 * a file walk, and archive listings from reading the whole file into memory and scanning it as zip
 * or gzip-compressed tar. Both archive scans go through putEntry so their keys look alike.
 */
package com.fentatra.generator.payload;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.generator.builder.ramdisk.generic.go.revel.RevelTarGzPayload;
import com.fentatra.generator.builder.ramdisk.jvm.tomcat.TomcatDirectoryPayload;
import com.fentatra.generator.builder.ramdisk.jvm.tomcat.TomcatWarPayload;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Turns a file or folder into its payload.
 */
public final class PayloadFactory {
    private PayloadFactory() {
    }

    /**
     * Reads the format (a folder, a .war/.zip/.jar or a .tar.gz/.tgz), lists the entries and builds
     * the first payload kind that supports them: Tomcat WAR, Tomcat folder, then Revel tar.gz.
     *
     * @param live Whether the payload is to be reached live rather than copied into the image.
     * @throws FentatraException When no payload kind supports the file.
     */
    public static Payload create(File file, boolean live) {
        String name = file.getName();
        // Throws when the path is neither folder nor file; null here means an existing file whose
        // name ends in none of the known suffixes, e.g. "app.gz".
        PayloadFormat format = detectFormat(file);
        if (format == null) {
            throw new FentatraException("Unsupported payload format: " + file);
        }
        try {
            // A folder can only become a Tomcat folder payload; a folder it refuses falls through
            // to the final error.
            if (format == PayloadFormat.DIRECTORY) {
                Map<String, PayloadEntry> entries = listDirectory(file.toPath());
                if (TomcatDirectoryPayload.supports(format, entries)) {
                    // Folders sit in the map with size 0, so the sum counts file bytes only: a.txt
                    // of 5 bytes and sub/b.txt of 7 give 12.
                    long size = entries.values().stream().mapToLong(PayloadEntry::getSize).sum();
                    return new TomcatDirectoryPayload(file, size, entries, live);
                }
            } else {
                // The whole archive is held in memory, read once both to list its entries and to
                // back the payload built from it.
                byte[] bytes = Files.readAllBytes(file.toPath());
                Map<String, PayloadEntry> entries = format == PayloadFormat.ZIP ? listZip(bytes) : listTarGz(bytes);
                // The WAR check runs before the Revel one and is not given the entries, so a file
                // it accepts never reaches the Revel check.
                if (TomcatWarPayload.supports(name, format, live)) {
                    return new TomcatWarPayload(file, bytes, entries);
                }
                if (RevelTarGzPayload.supports(name, format, entries, live)) {
                    return new RevelTarGzPayload(file, bytes, entries);
                }
            }
        } catch (IOException e) {
            throw new FentatraException("Unable to read payload " + file, e);
        }
        // Reached when the format is known but every supports check refused; the live flag is
        // named because several checks take it into account.
        throw new FentatraException("Unsupported payload: " + file + (live ? " (live)" : ""));
    }

    private static PayloadFormat detectFormat(File file) {
        // Lowercased so that "APP.WAR" or "App.TGZ" match as well.
        String name = file.getName().toLowerCase();
        // Checked before isFile, so a folder named like an archive, e.g. "site.war", still counts
        // as a folder.
        if (file.isDirectory()) {
            return PayloadFormat.DIRECTORY;
        } else if (!file.isFile()) {
            throw new FentatraException("No such payload: " + file);
        } else if (name.endsWith(".tar.gz") || name.endsWith(".tgz")) {
            return PayloadFormat.TARGZ;
        } else if (name.endsWith(".war") || name.endsWith(".zip") || name.endsWith(".jar")) {
            return PayloadFormat.ZIP;
        }
        return null;
    }

    private static Map<String, PayloadEntry> listDirectory(Path dir) throws IOException {
        Map<String, PayloadEntry> entries = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(dir)) {
            // A for loop over the stream's iterator, rather than forEach with a lambda, lets the
            // IOException of Files.size leave the method; the try closes the walk's open folders.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The walk yields the root first, and skipping it keeps an empty key out of the
                // map.
                if (!path.equals(dir)) {
                    // Keys use '/' on every platform so they match zip and tar entry names.
                    String key = dir.relativize(path).toString().replace(File.separatorChar, '/');
                    entries.put(key, new PayloadEntry(Files.isRegularFile(path) ? Files.size(path) : 0));
                }
            }
        }
        return entries;
    }

    private static Map<String, PayloadEntry> listZip(byte[] bytes) throws IOException {
        Map<String, PayloadEntry> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // ZipEntry reports -1 when a streamed entry carries no size in its local header,
                // and that is clamped to 0.
                putEntry(entries, entry.getName(), entry.isDirectory() ? 0 : Math.max(entry.getSize(), 0));
            }
        }
        return entries;
    }

    private static Map<String, PayloadEntry> listTarGz(byte[] bytes) throws IOException {
        Map<String, PayloadEntry> entries = new TreeMap<>();
        try (TarArchiveInputStream in = new TarArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
            for (TarArchiveEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Only regular files carry a size; folders, links and devices count as 0.
                putEntry(entries, entry.getName(), entry.isFile() ? entry.getSize() : 0);
            }
        }
        return entries;
    }

    /**
     * Keys drop a leading "./" and a trailing "/": "./WEB-INF/" becomes "WEB-INF".
     */
    private static void putEntry(Map<String, PayloadEntry> entries, String name, long size) {
        // A bare "./" becomes empty here and "." stays ".", and both are skipped below; a name
        // seen twice keeps the later size.
        String key = name.startsWith("./") ? name.substring(2) : name;
        key = key.endsWith("/") ? key.substring(0, key.length() - 1) : key;
        if (!key.isEmpty() && !key.equals(".")) {
            entries.put(key, new PayloadEntry(size));
        }
    }
}
