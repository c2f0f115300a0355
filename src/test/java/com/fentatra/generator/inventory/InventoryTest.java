/*
 * Tests the inventory against the local server: downloading a component into the local folder,
 * serving it from there offline, listing versions online and offline, and the messages for unknown
 * or missing versions. Parsing of file names and of the server's HTML listing into versions is
 * tested directly.
 */
package com.fentatra.generator.inventory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Version;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InventoryTest {
    private static final Version V1_6_37 = new Version("1.6.37");
    private static final Version V1_6_43 = new Version("1.6.43");

    private static Inventory inventory(String url, File dir) {
        return new Inventory(new RemoteInventory(url, null, false), null, false, dir);
    }

    /**
     * A URL where nothing answers.
     */
    private static String offline() throws Exception {
        // Starts a server only to learn a free port, then stops it, so the returned URL points at
        // a port nothing listens on.
        try (InventoryServer server = new InventoryServer(InventoryServer.FILES)) {
            return server.getUrl();
        }
    }

    @Test
    void getDownloadsTheDefaultVersionThenServesItWithoutTheServer(@TempDir File dir) throws Exception {
        try (InventoryServer server = new InventoryServer(InventoryServer.FILES)) {
            // With a null version the component's default is fetched: 1.6.43 for libpng.
            Component libpng = inventory(server.getUrl(), dir).get(ComponentId.LIBPNG, null);
            assertEquals(V1_6_43, libpng.getVersion());
            // The component's own default wins over the newest
            assertEquals(new Version("1.10"), inventory(server.getUrl(), dir).get(ComponentId.TTF_BITSTREAM_VERA, null).getVersion());
        }
        // The download is cached as component/file name in the local folder, byte for byte as
        // served.
        File file = new File(dir, "libpng/libpng-1.6.43.tar.gz");
        assertArrayEquals(Files.readAllBytes(new File(InventoryServer.FILES, "libpng/libpng-1.6.43.tar.gz").toPath()), Files.readAllBytes(file.toPath()));
        // An inventory pointed at a dead URL still returns the cached bytes.
        assertArrayEquals(Files.readAllBytes(file.toPath()), inventory(offline(), dir).get(ComponentId.LIBPNG, null).getBytes());
    }

    @Test
    void versionsComeFromTheServerOnlineAndFromTheFolderOffline(@TempDir File dir) throws Exception {
        try (InventoryServer server = new InventoryServer(InventoryServer.FILES)) {
            Inventory online = inventory(server.getUrl(), dir);
            // 1.5.30 is below the minimum
            assertEquals(Map.of(ComponentId.LIBPNG, new TreeSet<>(List.of(V1_6_37, V1_6_43))), online.versions(ComponentId.LIBPNG));
            assertEquals(ComponentId.values().length, online.versions(null).size());
            // Downloads 1.6.37 so it exists in the folder for the offline checks below.
            online.get(ComponentId.LIBPNG, V1_6_37);
        }
        Inventory offline = inventory(offline(), dir);
        // Offline, versions come from the files in the folder, where only 1.6.37 was downloaded.
        assertEquals(Map.of(ComponentId.LIBPNG, new TreeSet<>(List.of(V1_6_37))), offline.versions(ComponentId.LIBPNG));
        FentatraException unknown = assertThrows(FentatraException.class, () -> offline.get(ComponentId.LIBPNG, V1_6_43));
        assertEquals("Unknown version for libpng: 1.6.43 => possible choices: 1.6.37", unknown.getMessage());
        // zlib was never downloaded, so even its default cannot be served.
        FentatraException never = assertThrows(FentatraException.class, () -> offline.get(ComponentId.ZLIB, null));
        assertEquals("No versions of zlib available offline.", never.getMessage());
    }

    @Test
    void aListedVersionThatCannotBeServedLeavesNoFile(@TempDir File dir) throws Exception {
        File served = new File(dir, "served/libpng");
        served.mkdirs();
        // A dangling symlink appears in the server's listing but cannot be read, so the download
        // fails.
        Files.createSymbolicLink(new File(served, "libpng-1.6.50.tar.gz").toPath(), new File(served, "missing").toPath());
        File local = new File(dir, "local");
        try (InventoryServer server = new InventoryServer(served.getParentFile())) {
            FentatraException error = assertThrows(FentatraException.class, () -> inventory(server.getUrl(), local).get(ComponentId.LIBPNG, null));
            assertEquals("Unable to download libpng 1.6.50 from inventory", error.getMessage());
        }
        // The failed download must not leave a partial file behind.
        assertFalse(new File(local, "libpng/libpng-1.6.50.tar.gz").exists());
    }

    @Test
    void fileNamesAndListingsGiveVersions() {
        // Versions sort numerically, so 8.0.312 comes before 17.0.9; passing no file names throws.
        SortedSet<Version> versions = Inventory.getComponentVersions(ComponentId.OPENJDK, "openjdk-17.0.9.tar.gz", "openjdk-8.0.312.tar.gz");
        assertEquals(List.of(new Version("8.0.312"), new Version("17.0.9")), List.copyOf(versions));
        assertThrows(FentatraException.class, () -> Inventory.getComponentVersions(ComponentId.OPENJDK));

        String listing = "<li><a href=\"libpng-1.6.37.tar.gz\">x</a></li><li><a href=\"zlib-1.3.1.tar.gz\">y</a></li>"
                + "<li><a href=\"libpng-1.6.43.tar.gz.part\">z</a></li>";
        // Only links for this component ending exactly in .tar.gz count, so the zlib entry and the
        // .part file are skipped.
        assertEquals(List.of(V1_6_37), List.copyOf(RemoteInventory.parseListing(ComponentId.LIBPNG, listing)));
    }
}
