package com.fentatra.generator.builder.ramdisk;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.fsimage.FsFile;
import com.fentatra.base.fsimage.FsFileMode;
import com.fentatra.base.fsimage.FsFileType;
import com.fentatra.base.fsimage.FsPath;
import com.fentatra.base.fsimage.cpio.WriteOnlyCpioFsImage;
import com.fentatra.base.fsimage.tar.ReadOnlyTarFsImage;
import com.fentatra.base.fsimage.tar.TarFsFile;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ramdisk being built: a gzip-compressed newc cpio archive, the archive that an initrd is.
 * <p>
 * Paths are relative to its root: "jre/lib", "jre/" and "" (the root) all work. A missing parent
 * folder is created (r-xr-xr-x); a path that already exists is kept, so a folder is never created
 * twice and the first file written at a path wins over a later one. Files are r--r--r--, or
 * r-xr-xr-x when executable. {@link #close()} finishes the archive.
 */
public class RamDisk implements Closeable {
    private static final Logger LOGGER = LoggerFactory.getLogger(RamDisk.class);

    /**
     * r-------- (0400)
     */
    private static final FsFileMode OWNER_READ =
            new FsFileMode(false, false, false, true, false, false, false, false, false, false, false, false);

    private final WriteOnlyCpioFsImage image;
    private final Set<FsPath> paths = new HashSet<>();

    /**
     * @param out Where the gzip-compressed archive is written.
     */
    public RamDisk(OutputStream out) throws IOException {
        image = new WriteOnlyCpioFsImage(new GZIPOutputStream(out), Instant.now());
        paths.add(FsPath.Companion.getROOT());
    }

    /**
     * Creates the folder and its missing parents.
     */
    public void createDir(String path) {
        dir(toFsPath(path));
    }

    public void createFile(String path, boolean executable, byte[] data) {
        FsFileMode mode = executable ? FsFileMode.Companion.getRX() : FsFileMode.Companion.getR();
        add(new Entry(toFsPath(path), FsFileType.REGULAR_FILE, mode, data.length, null, data));
    }

    /**
     * Writes the text as UTF-8.
     */
    public void createFile(String path, boolean executable, String data) {
        createFile(path, executable, data.getBytes(StandardCharsets.UTF_8));
    }

    public void createSymLink(String path, String destination) {
        add(new Entry(toFsPath(path), FsFileType.SYMBOLIC_LINK, FsFileMode.Companion.getR(), 0, destination, null));
    }

    /**
     * @return Whether a file or folder already stands at the path.
     */
    public boolean exists(String path) {
        return paths.contains(toFsPath(path));
    }

    public void installTarGzArchive(byte[] bytes, String dir) throws IOException {
        installTarGzArchive(bytes, dir, "", false);
    }

    /**
     * Extracts a tar.gz archive into the folder dir, keeping the modes, links and devices of its
     * entries.
     *
     * @param prefix     Only the entries under this folder of the archive are installed, with the
     *                   prefix cut off their paths; "" or null for all.
     * @param executable Whether every regular file is made executable, for archives packed where
     *                   files carry no execute bit (on Windows).
     */
    public void installTarGzArchive(byte[] bytes, String dir, String prefix, boolean executable) throws IOException {
        byte[] tar;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            tar = in.readAllBytes();
        }
        FsPath target = toFsPath(dir);
        dir(target);
        for (TarFsFile file : new ReadOnlyTarFsImage(tar).listAllFiles()) {
            String relative = stripPrefix(file.getPath().getAbsolutePath().substring(1), prefix);
            if (relative != null) {
                FsFileMode mode = executable && file.getType() == FsFileType.REGULAR_FILE ? withExecute(file.getMode()) : file.getMode();
                add(new Entry(target.getChild(new FsPath("/" + relative)), file.getType(), mode, file.getSize(),
                        file.getDestination(), file.getMajor(), file.getMinor(), file.getData()));
            }
        }
    }

    public void installZipArchive(byte[] bytes, String dir) throws IOException {
        installZipArchive(bytes, dir, null, null, false, null);
    }

    /**
     * Extracts a zip archive (a WAR, a jar) into the folder dir.
     *
     * @param prefix         Only the entries under this folder of the archive are installed, with
     *                       the prefix cut off their paths; "" or null for all.
     * @param excludeRegex   Entries whose whole path it matches are left out; null for none.
     * @param executable     Whether every file is made executable: zip entries carry no execute
     *                       bit, and a JRE shipped inside needs one.
     * @param ownerOnlyRegex Files whose name it matches whole are made readable by their owner
     *                       alone (r--------), as the JVM requires of jmxremote.password; null
     *                       for none.
     */
    public void installZipArchive(byte[] bytes, String dir, String prefix, String excludeRegex, boolean executable,
                                  String ownerOnlyRegex) throws IOException {
        FsPath target = toFsPath(dir);
        dir(target);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                String name = entry.getName().endsWith("/") ? entry.getName().substring(0, entry.getName().length() - 1) : entry.getName();
                String relative = stripPrefix(name, prefix);
                if (relative == null || relative.isEmpty() || (excludeRegex != null && name.matches(excludeRegex))) {
                    continue;
                }
                FsPath path = target.getChild(new FsPath("/" + relative));
                if (entry.isDirectory()) {
                    dir(path);
                } else {
                    byte[] data = in.readAllBytes();
                    add(new Entry(path, FsFileType.REGULAR_FILE, fileMode(path, executable, ownerOnlyRegex), data.length, null, data));
                }
            }
        }
    }

    /**
     * Copies a folder of this machine into the folder dir, links as links.
     *
     * @param executable     Whether every file is made executable; otherwise a file is executable
     *                       when it is on this machine.
     * @param ownerOnlyRegex Files whose name it matches whole are made readable by their owner
     *                       alone (r--------), as the JVM requires of jmxremote.password; null
     *                       for none.
     */
    public void installDirectory(File directory, String dir, boolean executable, String ownerOnlyRegex) throws IOException {
        FsPath target = toFsPath(dir);
        dir(target);
        Path root = directory.toPath();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path source : (Iterable<Path>) walk.sorted()::iterator) {
                if (source.equals(root)) {
                    continue;
                }
                FsPath path = target.getChild(new FsPath("/" + root.relativize(source).toString().replace(File.separatorChar, '/')));
                if (Files.isSymbolicLink(source)) {
                    add(new Entry(path, FsFileType.SYMBOLIC_LINK, FsFileMode.Companion.getR(), 0,
                            Files.readSymbolicLink(source).toString(), null));
                } else if (Files.isDirectory(source)) {
                    dir(path);
                } else if (Files.isRegularFile(source)) {
                    byte[] data = Files.readAllBytes(source);
                    add(new Entry(path, FsFileType.REGULAR_FILE,
                            fileMode(path, executable || Files.isExecutable(source), ownerOnlyRegex), data.length, null, data));
                }
            }
        }
    }

    /**
     * Finishes the archive and closes the stream it is written to.
     */
    @Override
    public void close() throws IOException {
        image.close();
    }

    private static FsFileMode fileMode(FsPath path, boolean executable, String ownerOnlyRegex) {
        if (ownerOnlyRegex != null && path.getName().matches(ownerOnlyRegex)) {
            return OWNER_READ;
        }
        return executable ? FsFileMode.Companion.getRX() : FsFileMode.Companion.getR();
    }

    private static FsFileMode withExecute(FsFileMode mode) {
        return new FsFileMode(mode.getSuid(), mode.getSgid(), mode.getSvtx(),
                mode.getRusr(), mode.getWusr(), true, mode.getRgrp(), mode.getWgrp(), true,
                mode.getRoth(), mode.getWoth(), true);
    }

    /**
     * @return The path with the prefix folder cut off, or null when it is not under the prefix.
     */
    private static String stripPrefix(String path, String prefix) {
        if (prefix == null || prefix.isEmpty()) {
            return path;
        }
        String folder = prefix.endsWith("/") ? prefix : prefix + "/";
        return path.startsWith(folder) ? path.substring(folder.length()) : null;
    }

    /**
     * "jre/lib/" becomes /jre/lib, and "" the root.
     */
    private static FsPath toFsPath(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? FsPath.Companion.getROOT() : new FsPath("/" + trimmed);
    }

    private void dir(FsPath path) {
        if (!paths.contains(path)) {
            add(new Entry(path, FsFileType.DIRECTORY, FsFileMode.Companion.getRX(), 0, null, null));
        }
    }

    private void add(Entry entry) {
        FsPath path = entry.getPath();
        if (paths.contains(path)) {
            if (entry.getType() != FsFileType.DIRECTORY) {
                LOGGER.debug("Keeping the existing " + path + " of the ramdisk");
            }
            return;
        }
        dir(path.getParent());
        try {
            image.createFile(entry);
        } catch (RuntimeException e) {
            throw new FentatraException("Unable to add " + path + " to the ramdisk: " + e.getMessage(), e);
        }
        paths.add(path);
    }

    /**
     * A file to add, described the way the image takes it.
     */
    private static final class Entry implements FsFile {
        private final FsPath path;
        private final FsFileType type;
        private final FsFileMode mode;
        private final long size;
        private final String destination;
        private final Byte major;
        private final Byte minor;
        private final InputStream data;

        Entry(FsPath path, FsFileType type, FsFileMode mode, long size, String destination, byte[] data) {
            this(path, type, mode, size, destination, null, null, data == null ? null : new ByteArrayInputStream(data));
        }

        Entry(FsPath path, FsFileType type, FsFileMode mode, long size, String destination, Byte major, Byte minor, InputStream data) {
            this.path = path;
            this.type = type;
            this.mode = mode;
            this.size = size;
            this.destination = destination;
            this.major = major;
            this.minor = minor;
            this.data = data;
        }

        @Override
        public FsPath getPath() {
            return path;
        }

        @Override
        public FsFileType getType() {
            return type;
        }

        @Override
        public FsFileMode getMode() {
            return mode;
        }

        @Override
        public long getSize() {
            return size;
        }

        @Override
        public String getDestination() {
            return destination;
        }

        @Override
        public Byte getMajor() {
            return major;
        }

        @Override
        public Byte getMinor() {
            return minor;
        }

        @Override
        public InputStream getData() {
            return data;
        }
    }
}
