/*
 * Reads a Tomcat web application laid out as an unpacked directory, answering each payload query
 * by looking for fixed files under WEB-INF on disk. supports decides from the entry map and the
 * format whether a directory qualifies. The constructor records once whether a bundled JRE
 * launcher exists, and getCACerts relies on that flag for its fallback. installInto either links
 * the base directory to /live or copies the directory into the ram disk.
 */
package com.fentatra.generator.builder.ramdisk.jvm.tomcat;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.util.IOUtils;
import com.fentatra.generator.builder.ramdisk.RamDisk;
import com.fentatra.generator.builder.ramdisk.jvm.JvmRamDiskBuilder;
import com.fentatra.generator.builder.ramdisk.jvm.NewRelicConfig;
import com.fentatra.generator.payload.DirectoryPayload;
import com.fentatra.generator.payload.PayloadFormat;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A directory containing a Tomcat application.
 */
public class TomcatDirectoryPayload extends DirectoryPayload implements TomcatPayload {
    /**
     * Whether the directory contains a custom JRE.
     */
    private final boolean customJRE;

    /**
     * Both conditions must hold: an entry "WEB-INF/web.xml" with ZIP format is rejected, as is a
     * DIRECTORY payload with no WEB-INF entries.
     */
    public static boolean supports(PayloadFormat format, Map<String, PayloadEntry> entries) {
        return containsWebInfSubDirectory(entries) && PayloadFormat.DIRECTORY == format;
    }

    /**
     * Only keys are scanned and the prefix test is case-sensitive, so "web-inf/x" does not count;
     * an empty map gives false.
     */
    private static boolean containsWebInfSubDirectory(Map<String, PayloadEntry> entries) {
        for (String entry : entries.keySet()) {
            if (entry.startsWith("WEB-INF/")) {
                return true;
            }
        }
        return false;
    }

    public TomcatDirectoryPayload(File file, long payloadSize, Map<String, PayloadEntry> entries, boolean live) {
        super(file, payloadSize, entries, live);
        // Checked once here, so a JRE added to the directory after construction is not seen by
        // hasCustomJRE or getCACerts.
        customJRE = new File(file.getAbsolutePath() + "/" + "WEB-INF/jre" + "/bin/java").isFile();
    }

    @Override
    public PayloadType getType() {
        return PayloadType.TOMCAT;
    }

    @Override
    public Collection<String> getJavaAgents() {
        List<String> javaAgents = new ArrayList<String>();
        File agentsDir = new File(file.getAbsolutePath() + "/WEB-INF/javaagents");
        // A missing or unreadable agents directory yields an empty list rather than an error.
        if (agentsDir.isDirectory() && agentsDir.canRead()) {
            File[] agents = agentsDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".jar");
                }
            });
            if (agents != null) {
                for (File agent : agents) {
                    // Paths are rewritten to where the application sits inside the image, not its
                    // host location, e.g. "agent.jar" becomes
                    // /tomcat/webapps/ROOT/WEB-INF/javaagents/agent.jar.
                    javaAgents.add("/tomcat/webapps/ROOT/WEB-INF/javaagents/" + agent.getName());
                }
            }
        }
        return javaAgents;
    }

    @Override
    public NewRelicConfig getNewRelicConfig() {
        File configFile = new File(file.getAbsolutePath() + "/WEB-INF/newrelic.yml");
        // Without a newrelic.yml file the result is null.
        if (configFile.isFile()) {
            return new NewRelicConfig(IOUtils.copyToString(configFile));
        }
        return null;
    }

    @Override
    public boolean hasCustomJRE() {
        return customJRE;
    }

    @Override
    public byte[] getCACerts() {
        byte[] cacerts = IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/WEB-INF/cacerts"));
        // WEB-INF/cacerts takes precedence; the bundled JRE's trust store is read only when that
        // read gives null and a custom JRE was detected at construction.
        if (cacerts == null && customJRE) {
            cacerts = IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/" + "WEB-INF/jre" + "/lib/security/cacerts"));
        }
        return cacerts;
    }

    @Override
    public byte[] getLocalPolicyJar() {
        return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/WEB-INF/local_policy.jar"));
    }

    @Override
    public byte[] getUsExportPolicyJar() {
        return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/WEB-INF/US_export_policy.jar"));
    }

    @Override
    public byte[] getKeyStore() {
        return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/" + "WEB-INF/keystore.jks"));
    }

    @Override
    public byte[] getServerXml() {
        return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/" + "WEB-INF/server.xml"));
    }

    @Override
    public DbType detectDbType() {
        File libDir = new File(file.getAbsolutePath() + "/WEB-INF/lib");
        // listFiles gives null for a missing or unreadable lib directory, and the method then
        // falls through to NONE.
        File[] files = libDir.listFiles();
        if (files != null) {
            // The outer loop follows DbType declaration order, so when jars for two drivers are
            // present the earlier-declared type wins whatever the file order; String.matches
            // requires the regex to match the whole file name.
            for (DbType dbType : DbType.values()) {
                if (DbType.NONE != dbType) {
                    for (File lib : files) {
                        if (lib.isFile() && lib.getName().matches(dbType.getJdbcDriverJarRegex())) {
                            return dbType;
                        }
                    }
                }
            }
        }
        return DbType.NONE;
    }

    @Override
    public Pair<String, byte[]> getSysCtlConf() {
        // Presence is judged from the entry map captured at construction rather than the disk; the
        // pair's first element is always null.
        if (entries.containsKey("WEB-INF/sysctl.conf")) {
            return Pair.of(null, IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/" + "WEB-INF/sysctl.conf")));
        }
        return null;
    }

    @Override
    public void installInto(RamDisk ramDisk, String baseDir) throws IOException {
        // A live payload is not copied: the base directory becomes a symbolic link to /live.
        // Otherwise the quoted pattern matches the JMX password file name literally, without the
        // optional prefix the WAR variant allows.
        if (live) {
            ramDisk.createSymLink(baseDir, "/live");
        } else {
            ramDisk.installDirectory(file, baseDir, true, Pattern.quote(JvmRamDiskBuilder.JMXREMOTE_PASSWORD_FILE));
        }
    }
}
