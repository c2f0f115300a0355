/*
 * Serves the same Tomcat payload queries as the directory form but from a WAR held in memory,
 * extracting WEB-INF files from the archive bytes with ZipUtils and answering presence questions
 * from the entry map. supports accepts only non-live ZIP payloads whose name ends in ".war". The
 * constructor fixes the custom JRE flag from the entry map, and getCACerts uses it for its
 * fallback. installInto unpacks the whole archive into the ram disk.
 */
package com.fentatra.generator.builder.ramdisk.jvm.tomcat;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.builder.ramdisk.RamDisk;
import com.fentatra.generator.builder.ramdisk.jvm.JvmRamDiskBuilder;
import com.fentatra.generator.builder.ramdisk.jvm.NewRelicConfig;
import com.fentatra.generator.payload.FilePayload;
import com.fentatra.generator.payload.PayloadFormat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A WAR containing a Tomcat application.
 */
public class TomcatWarPayload extends FilePayload implements TomcatPayload {
    /**
     * The trailing slash lets getJavaAgents cut the prefix off and test the remainder for further
     * slashes.
     */
    private static final String JAVAAGENTS_ARCHIVE_ROOT = "WEB-INF/javaagents/";

    /**
     * Whether the WAR contains a custom JRE.
     */
    private final boolean customJRE;

    public static boolean supports(String name, PayloadFormat format, boolean live) {
        // The suffix test is case-sensitive, so "app.WAR" is rejected.
        return name.endsWith(".war") && PayloadFormat.ZIP == format && !live;
    }

    public TomcatWarPayload(File file, byte[] bytes, Map<String, PayloadEntry> entries) {
        super(file, bytes, entries);
        // Only the exact entry key counts, and it is read once at construction.
        customJRE = entries.containsKey("WEB-INF/jre/bin/java");
    }

    @Override
    public PayloadType getType() {
        return PayloadType.TOMCAT;
    }

    @Override
    public Collection<String> getJavaAgents() {
        List<String> javaAgents = new ArrayList<String>();
        for (String entry : entries.keySet()) {
            // Keeps only jars directly inside javaagents: "WEB-INF/javaagents/a.jar" passes, while
            // "WEB-INF/javaagents/x/b.jar" fails because the remainder "x/b.jar" contains a slash.
            if (
                entry.matches(JAVAAGENTS_ARCHIVE_ROOT + ".+\\.jar") &&
                !entry.substring(JAVAAGENTS_ARCHIVE_ROOT.length()).contains("/")
            ) {
                // The entry key is appended unchanged, giving
                // /tomcat/webapps/ROOT/WEB-INF/javaagents/a.jar, the same in-image layout the
                // directory form builds.
                javaAgents.add("/tomcat/webapps/ROOT/" + entry);
            }
        }
        return javaAgents;
    }

    @Override
    public NewRelicConfig getNewRelicConfig() {
        String config = ZipUtils.unzipSingleEntry(bytes, "WEB-INF/newrelic.yml");
        // A null from extraction means no New Relic configuration, passed on as null.
        if (config == null) return null;
        return new NewRelicConfig(config);
    }

    @Override
    public boolean hasCustomJRE() {
        return customJRE;
    }

    @Override
    public byte[] getCACerts() {
        byte[] cacerts = ZipUtils.unzipSingleEntryToByteArray(bytes, "WEB-INF/cacerts");
        // The bundled JRE's trust store is consulted only when WEB-INF/cacerts gives null and the
        // constructor found a custom JRE.
        if (cacerts == null && customJRE) {
            cacerts = ZipUtils.unzipSingleEntryToByteArray(bytes, "WEB-INF/jre/lib/security/cacerts");
        }
        return cacerts;
    }

    @Override
    public byte[] getLocalPolicyJar() {
        return ZipUtils.unzipSingleEntryToByteArray(bytes, "WEB-INF/local_policy.jar");
    }

    @Override
    public byte[] getUsExportPolicyJar() {
        return ZipUtils.unzipSingleEntryToByteArray(bytes, "WEB-INF/US_export_policy.jar");
    }

    @Override
    public byte[] getKeyStore() {
        return ZipUtils.unzipSingleEntryToByteArray(bytes, "WEB-INF/keystore.jks");
    }

    @Override
    public byte[] getServerXml() {
        return ZipUtils.unzipSingleEntryToByteArray(bytes, "WEB-INF/server.xml");
    }

    @Override
    public DbType detectDbType() {
        // DbType declaration order decides ties; the driver regex is prefixed with "WEB-INF/lib/"
        // and must match the rest of the entry key in full, so a jar in a subdirectory of lib
        // matches only if the regex allows the slash.
        for (DbType dbType : DbType.values()) {
            if (DbType.NONE != dbType) {
                String regex = "WEB-INF/lib/" + dbType.getJdbcDriverJarRegex();
                for (String payloadEntry : entries.keySet()) {
                    if (payloadEntry.matches(regex)) {
                        return dbType;
                    }
                }
            }
        }
        return DbType.NONE;
    }

    @Override
    public Pair<String, byte[]> getSysCtlConf() {
        // Presence comes from the entry map; the pair's first element is always null.
        if (entries.containsKey("WEB-INF/sysctl.conf")) {
            return Pair.of(null, ZipUtils.unzipSingleEntryToByteArray(bytes, "WEB-INF/sysctl.conf"));
        }
        return null;
    }

    @Override
    public void installInto(RamDisk ramDisk, String baseDir) throws IOException {
        // The last argument is a regex, matched against the file name: jmxremote.password, alone or
        // after a prefix and a dot. The file name part is quoted so its dot is literal.
        ramDisk.installZipArchive(
            bytes,
            baseDir,
            null,
            null,
            true,
            "(.*\\.)?" + Pattern.quote(JvmRamDiskBuilder.JMXREMOTE_PASSWORD_FILE)
        );
    }
}
