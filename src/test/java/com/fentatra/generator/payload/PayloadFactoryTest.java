/*
 * Tests that PayloadFactory picks the payload kind from what an archive or folder contains, and
 * checks what the payload reports and what it writes into a ramdisk. Helpers build the same file
 * map as a war, a plain folder or a gzip tarball in a JUnit temp dir. Each test passes that file
 * to PayloadFactory.create with a live flag and checks the payload's answers. install then writes
 * the payload through a RamDisk into memory, and readRamDisk unpacks the gzip cpio stream into a
 * map that is sorted by entry name.
 */
package com.fentatra.generator.payload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.generator.builder.ramdisk.RamDisk;
import com.fentatra.generator.builder.ramdisk.generic.go.revel.RevelTarGzPayload;
import com.fentatra.generator.builder.ramdisk.jvm.tomcat.TomcatDirectoryPayload;
import com.fentatra.generator.builder.ramdisk.jvm.tomcat.TomcatPayload;
import com.fentatra.generator.builder.ramdisk.jvm.tomcat.TomcatWarPayload;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Payloads made of WEB-INF files, as the factory recognises and the ramdisk installs them.
 */
public class PayloadFactoryTest {
    /**
     * checkTomcatAnswers expects the license key to be parsed from the quoted value, with the
     * trailing comment left out. It also expects getConfig to return this whole text unchanged.
     */
    public static final String NEWRELIC_YML = "common:\n  license_key: 'abc123' # from the app\n";

    /**
     * The contents of a Tomcat application, by path.
     */
    public static Map<String, String> webApp() {
        // A LinkedHashMap keeps insertion order, so archives list entries in this order. Each call
        // builds a new mutable map because tests add or remove entries before building.
        Map<String, String> files = new LinkedHashMap<>();
        files.put("WEB-INF/web.xml", "<web-app/>");
        files.put("WEB-INF/lib/postgresql-42.7.4.jar", "jar");
        files.put("WEB-INF/lib/mysql-connector-j-8.3.0.jar", "jar");
        // Only a.jar is expected among the agents. b.jar sits one folder deeper, which shows that
        // nested jars are not counted.
        files.put("WEB-INF/javaagents/a.jar", "agent");
        files.put("WEB-INF/javaagents/x/b.jar", "agent");
        files.put("WEB-INF/newrelic.yml", NEWRELIC_YML);
        files.put("WEB-INF/cacerts", "app cacerts");
        files.put("WEB-INF/sysctl.conf", "vm.swappiness=1\n");
        files.put("WEB-INF/app.jmxremote.password", "monitor secret");
        return files;
    }

    public static File war(File dir, Map<String, String> files) throws IOException {
        File war = new File(dir, "app.war");
        // putNextEntry closes the previous entry, and the zip holds no directory entries, only
        // files.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(war.toPath()))) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return war;
    }

    public static File folder(File dir, Map<String, String> files) throws IOException {
        // Writes to the fixed name "app", while war writes "app.war", so one test can build both
        // in the same temp dir.
        File folder = new File(dir, "app");
        for (Map.Entry<String, String> file : files.entrySet()) {
            File target = new File(folder, file.getKey());
            // Creates the missing parent folders, such as WEB-INF/lib, before each file is
            // written.
            target.getParentFile().mkdirs();
            Files.writeString(target.toPath(), file.getValue());
        }
        return folder;
    }

    private static File tarGz(File dir, String name, Map<String, String> files) throws IOException {
        File file = new File(dir, name);
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(Files.newOutputStream(file.toPath())))) {
            // Records the folders that already have an entry, so a folder shared by several files
            // is written once.
            java.util.Set<String> dirs = new java.util.HashSet<>();
            for (Map.Entry<String, String> entry : files.entrySet()) {
                // Each folder gets its entry before its files, as GNU tar writes them
                for (int i = entry.getKey().indexOf('/'); i > 0; i = entry.getKey().indexOf('/', i + 1)) {
                    if (dirs.add(entry.getKey().substring(0, i))) {
                        tar.putArchiveEntry(new TarArchiveEntry("./" + entry.getKey().substring(0, i + 1)));
                        tar.closeArchiveEntry();
                    }
                }
                byte[] data = entry.getValue().getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry tarEntry = new TarArchiveEntry("./" + entry.getKey());
                tarEntry.setSize(data.length);
                // Files ending in .sh or without any dot become executable 0755, so "run.sh" and
                // "myapp" get 0755 and "app.conf" gets 0644.
                tarEntry.setMode(entry.getKey().endsWith(".sh") || !entry.getKey().contains(".") ? 0755 : 0644);
                tar.putArchiveEntry(tarEntry);
                tar.write(data);
                tar.closeArchiveEntry();
            }
        }
        return file;
    }

    /**
     * @return The mode and data of each entry of a gzip-compressed cpio archive, by name.
     */
    public static Map<String, CpioEntry> readRamDisk(byte[] ramDisk) throws IOException {
        // A TreeMap sorts names, so its keySet gives a fixed order that tests compare as a list.
        Map<String, CpioEntry> entries = new TreeMap<>();
        try (CpioArchiveInputStream cpio = new CpioArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(ramDisk)))) {
            for (CpioArchiveEntry entry = cpio.getNextCPIOEntry(); entry != null; entry = cpio.getNextCPIOEntry()) {
                // Fails the test if the ramdisk writes the same path twice, such as a parent
                // folder added once per file.
                assertFalse(entries.containsKey(entry.getName()), "twice: " + entry.getName());
                // For a symlink, the data read here is its target path, which is how the live test
                // sees "/live".
                entries.put(entry.getName(), new CpioEntry(entry.getMode(), new String(cpio.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }
        return entries;
    }

    /**
     * The mode holds the file type bits together with the permissions, in the same form as a stat
     * mode.
     */
    public record CpioEntry(long mode, String data) {
    }

    private static Map<String, CpioEntry> install(Payload payload, String dir) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bytes are read only after try-with-resources closes the ramdisk, so anything written
        // on close is included.
        try (RamDisk ramDisk = new RamDisk(out)) {
            payload.installInto(ramDisk, dir);
        }
        return readRamDisk(out.toByteArray());
    }

    private static void checkTomcatAnswers(TomcatPayload payload) {
        assertEquals(PayloadType.TOMCAT, payload.getType());
        // The path is absolute and starts with /tomcat/webapps/ROOT, although the fixture stores
        // the agent as WEB-INF/javaagents/a.jar.
        assertEquals(List.of("/tomcat/webapps/ROOT/WEB-INF/javaagents/a.jar"), List.copyOf(payload.getJavaAgents()));
        // The fixture holds both PostgreSQL and MySQL drivers, and POSTGRESQL is expected here.
        assertEquals(DbType.POSTGRESQL, payload.detectDbType());
        assertArrayEquals("app cacerts".getBytes(), payload.getCACerts());
        // getSysCtlConf returns a pair whose second element is the file's bytes. The Revel test
        // reads the first element as the path.
        assertArrayEquals("vm.swappiness=1\n".getBytes(), payload.getSysCtlConf().getSecond());
        assertEquals("abc123", payload.getNewRelicConfig().getLicenseKey());
        assertEquals(NEWRELIC_YML, payload.getNewRelicConfig().getConfig());
        assertFalse(payload.hasCustomJRE());
        assertNull(payload.getServerXml());
    }

    @Test
    void aWarIsATomcatWarPayloadInstalledUnderItsFolder(@TempDir File dir) throws IOException {
        Map<String, String> files = webApp();
        // Adds a second password file next to the prefixed one, so both names can be checked for
        // the same mode.
        files.put("WEB-INF/jmxremote.password", "monitor secret");
        Payload payload = PayloadFactory.create(war(dir, files), false);
        assertInstanceOf(TomcatWarPayload.class, payload);
        checkTomcatAnswers((TomcatPayload) payload);

        Map<String, CpioEntry> entries = install(payload, "tomcat/webapps/ROOT");
        for (String name : entries.keySet()) {
            // Every entry must be a parent folder of the install dir or lie under it, so nothing
            // lands outside tomcat/webapps/ROOT.
            assertTrue(name.equals("tomcat") || name.equals("tomcat/webapps") || name.startsWith("tomcat/webapps/ROOT"), name);
        }
        assertEquals("agent", entries.get("tomcat/webapps/ROOT/WEB-INF/javaagents/x/b.jar").data());
        // 0100400 is a regular file that only its owner can read, and both password names must get
        // it.
        assertEquals(0100400, entries.get("tomcat/webapps/ROOT/WEB-INF/app.jmxremote.password").mode());
        assertEquals(0100400, entries.get("tomcat/webapps/ROOT/WEB-INF/jmxremote.password").mode());
        // Other files are expected as regular files with mode 0555, read and execute for all.
        assertEquals(0100555, entries.get("tomcat/webapps/ROOT/WEB-INF/web.xml").mode());
    }

    @Test
    void aFolderIsATomcatDirectoryPayload(@TempDir File dir) throws IOException {
        Map<String, String> files = webApp();
        files.put("WEB-INF/jmxremote.password", "monitor secret");
        File folder = folder(dir, files);
        Payload payload = PayloadFactory.create(folder, false);
        assertInstanceOf(TomcatDirectoryPayload.class, payload);
        checkTomcatAnswers((TomcatPayload) payload);

        Map<String, CpioEntry> entries = install(payload, "tomcat/webapps/ROOT");
        assertEquals("<web-app/>", entries.get("tomcat/webapps/ROOT/WEB-INF/web.xml").data());
        assertEquals(0100400, entries.get("tomcat/webapps/ROOT/WEB-INF/jmxremote.password").mode());

        // With live set to true, no files are copied. The sorted names are only the two parents
        // plus ROOT itself.
        Map<String, CpioEntry> live = install(PayloadFactory.create(folder, true), "tomcat/webapps/ROOT");
        assertEquals(List.of("tomcat", "tomcat/webapps", "tomcat/webapps/ROOT"), List.copyOf(live.keySet()));
        // 0120444 is a symlink type with mode 0444, and its data is the link target.
        assertEquals(new CpioEntry(0120444, "/live"), live.get("tomcat/webapps/ROOT"));
    }

    @Test
    void aRevelTarGzIsARevelPayloadInstalledInTheStartDir(@TempDir File dir) throws IOException {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("run.sh", "#!/bin/sh\nexec ./myapp\n");
        files.put("myapp", "binary");
        files.put("src/example.com/myapp/conf/app.conf", "app.name=myapp\n");
        files.put("src/example.com/myapp/conf/sysctl.conf", "net.core.somaxconn=1024\n");
        // The tarball stores names as "./run.sh" and so on, with folder entries first.
        Payload payload = PayloadFactory.create(tarGz(dir, "myapp.tar.gz", files), false);
        RevelTarGzPayload revel = assertInstanceOf(RevelTarGzPayload.class, payload);
        assertEquals(PayloadType.REVEL, revel.getType());
        assertEquals("app.name=myapp\n", revel.getAppConf());
        // getFirst is the path of the sysctl file relative to the archive root, taken from inside
        // src.
        assertEquals("src/example.com/myapp/conf/sysctl.conf", revel.getSysCtlConf().getFirst());
        assertEquals("run.sh", revel.getCmd());

        // The install dir "/revel" has a leading slash, but entries are named "revel/...", so the
        // slash is dropped.
        Map<String, CpioEntry> entries = install(payload, "/revel");
        // The 0755 mode from the tar entry is kept and gets the regular file type bits.
        assertEquals(0100755, entries.get("revel/run.sh").mode());
        assertEquals("app.name=myapp\n", entries.get("revel/src/example.com/myapp/conf/app.conf").data());
    }

    @Test
    void payloadsThatTheirKindRejectsAreNotTaken(@TempDir File dir) throws IOException {
        Map<String, String> files = webApp();
        files.remove("WEB-INF/newrelic.yml");
        File war = war(dir, files);
        // Without newrelic.yml, a non-live war is still accepted and reports no New Relic config.
        assertNull(((TomcatPayload) PayloadFactory.create(war, false)).getNewRelicConfig());
        // The same war is rejected with FentatraException when live is true.
        assertThrows(FentatraException.class, () -> PayloadFactory.create(war, true));
        File noRunSh = tarGz(dir, "myapp.tar.gz", Map.of("myapp", "binary"));
        // A tarball with no run.sh is rejected.
        assertThrows(FentatraException.class, () -> PayloadFactory.create(noRunSh, false));
    }

    @Test
    void agentsDatabasesAndCacertsFollowTheirRules(@TempDir File dir) throws IOException {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("WEB-INF/lib/mysql-connector-j-8.3.0.jar", "jar");
        files.put("WEB-INF/lib/mariadb-java-client-3.3.2.jar", "jar");
        // A PostgreSQL driver outside WEB-INF/lib must be ignored, so only the MySQL family is
        // detected.
        files.put("lib/postgresql-42.7.4.jar", "not under WEB-INF/lib");
        files.put("WEB-INF/javaagents/notes.txt", "not a jar");
        files.put("WEB-INF/jre/bin/java", "java");
        files.put("WEB-INF/jre/lib/security/cacerts", "jre cacerts");
        // Runs the same checks on a war and a folder built from one map, so both kinds must agree.
        for (Payload payload : List.of(PayloadFactory.create(war(dir, files), false), PayloadFactory.create(folder(dir, files), false))) {
            TomcatPayload tomcat = (TomcatPayload) payload;
            // MySQL and MariaDB drivers together are expected to give MYSQL.
            assertEquals(DbType.MYSQL, tomcat.detectDbType());
            assertTrue(tomcat.getJavaAgents().isEmpty());
            // Having WEB-INF/jre/bin/java present is what the test uses to expect a custom JRE.
            assertTrue(tomcat.hasCustomJRE());
            // With no WEB-INF/cacerts, the cacerts file is expected from inside the bundled JRE.
            assertArrayEquals("jre cacerts".getBytes(), tomcat.getCACerts());
            // Without WEB-INF/sysctl.conf, getSysCtlConf returns null rather than an empty pair.
            assertNull(tomcat.getSysCtlConf());
        }
    }
}
