/*
 * Builds Tomcat RAM disks from web-app payloads against the local inventory server and checks the
 * resulting CPIO entries by path, mode and content. The server starts once for the class and the
 * inventory caches downloads in one shared folder; each test builds its payload in its own folder
 * and checks which components, agents, trust store and JRE layout land in the archive and what
 * start.sh exports and runs.
 */
package com.fentatra.generator.builder.ramdisk.jvm.tomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Version;
import com.fentatra.generator.builder.certificate.CertificateManager;
import com.fentatra.generator.image.ImageSpecImpl;
import com.fentatra.generator.inventory.Component;
import com.fentatra.generator.inventory.Inventory;
import com.fentatra.generator.inventory.InventoryServer;
import com.fentatra.generator.inventory.RemoteInventory;
import com.fentatra.generator.payload.Payload;
import com.fentatra.generator.payload.PayloadFactory;
import com.fentatra.generator.payload.PayloadFactoryTest;
import com.fentatra.generator.payload.PayloadFactoryTest.CpioEntry;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TomcatRamDiskBuilderTest {
    /**
     * Static, so JUnit makes one folder for all tests, matching the server's lifetime.
     */
    @TempDir
    static File inventoryDir;
    private static InventoryServer server;
    private static Inventory inventory;

    @BeforeAll
    static void startInventory() throws Exception {
        server = new InventoryServer(InventoryServer.FILES);
        inventory = new Inventory(new RemoteInventory(server.getUrl(), null, false), null, false, inventoryDir);
    }

    @AfterAll
    static void stopInventory() throws Exception {
        server.close();
    }

    /**
     * Builds the archive and reads it back into a map from entry path, without leading slash, to
     * mode and data.
     */
    private static Map<String, CpioEntry> build(ImageSpecImpl spec, List<Component> payloadComps) throws Exception {
        return PayloadFactoryTest.readRamDisk(new TomcatRamDiskBuilder(new CertificateManager(), inventory, spec, payloadComps).build());
    }

    private static ImageSpecImpl spec(Payload payload, boolean live) {
        // The spec sets the JVM arguments -Dapp=1 and turns JMX on, which start.sh shows as the
        // FENTATRA_JVM_ARGS and FENTATRA_JVM_JMX defaults.
        return new ImageSpecImpl(payload, live, new ImageSpecImpl.Jvm("-Dapp=1", null, null, true));
    }

    @Test
    void aWarBecomesAJvmRamDisk(@TempDir File dir) throws Exception {
        Map<String, String> files = PayloadFactoryTest.webApp();
        // Removing newrelic.yml leaves no license key anywhere, so the newrelic entries must be
        // absent below.
        files.remove("WEB-INF/newrelic.yml");
        Map<String, CpioEntry> entries = build(spec(PayloadFactory.create(PayloadFactoryTest.war(dir, files), false), false), List.of());

        for (String name : List.of("native/lib/libpng16.so.16", "native/lib/libz.so.1", "native/lib/libfreetype.so.6",
                "jre/bin/java", "jre/lib/modules", "ttf-bitstream-vera/Vera.ttf", "javaagents", "tomcat/bin/bootstrap.jar",
                "tomcat/webapps/ROOT/WEB-INF/web.xml")) {
            assertTrue(entries.containsKey(name), name);
        }
        assertEquals("fentatra  fentatra", entries.get("jre/conf/management/jmxremote.password").data());
        // Mode 0120444 is a symbolic link whose data is its target: the JRE's expected font file
        // points to the bundled Vera font.
        assertEquals(new CpioEntry(0120444, "/ttf-bitstream-vera/Vera.ttf"), entries.get("jre/lib/fonts/LucidaSansRegular.ttf"));
        // Here cacerts/cacerts comes from the payload, whereas the last test, with none in the
        // payload, gets the default trust store.
        assertEquals("app cacerts", entries.get("cacerts/cacerts").data());
        assertFalse(entries.containsKey("newrelic") || entries.containsKey("javaagents/springloaded.jar"));

        CpioEntry start = entries.get("start.sh");
        assertEquals(0100555, start.mode());
        String script = start.data();
        for (String line : List.of("export PATH=\"$PATH:/native/bin\"", "export LD_LIBRARY_PATH=\"$LD_LIBRARY_PATH:/native/lib\"",
                "export FENTATRA_JVM_ARGS=\"${FENTATRA_JVM_ARGS:--Dapp=1}\"", "export FENTATRA_JVM_JMX=\"${FENTATRA_JVM_JMX:-true}\"",
                "export FENTATRA_JVM_MAIN_CLASS='org.apache.catalina.startup.Bootstrap'", "export FENTATRA_DB_TYPE='POSTGRESQL'",
                "sysctl -p /etc/sysctl.conf", "export NEW_RELIC_APP_NAME=\"$FENTATRA_APP ($FENTATRA_ENV)\"", "cd \"/tomcat\"")) {
            // Each line must end in a newline, so a line that is only a prefix of a longer one
            // does not match.
            assertTrue(script.contains(line + "\n"), line + " in\n" + script);
        }
        // Inside sh -c "..." the quotes around killall -3 java are escaped, hence the backslashes
        // in the expected text.
        assertTrue(script.contains("exec ${strace} sh -c \"/jre/bin/java  -javaagent:/tomcat/webapps/ROOT/WEB-INF/javaagents/a.jar  ${xmx}"
                + " -XX:OnOutOfMemoryError=\\\"killall -3 java\\\" -Djavax.net.ssl.trustStore=/cacerts/cacerts"), script);
        assertTrue(script.contains("-classpath /tomcat/bin/bootstrap.jar:/tomcat/bin/tomcat-juli.jar ${FENTATRA_JVM_ARGS}"
                + " ${FENTATRA_JVM_MAIN_CLASS} ${FENTATRA_JVM_MAIN_ARGS}\"\n"), script);
    }

    @Test
    void liveWithNewRelicAddsBothAgentsAndTheSpecKeyWins(@TempDir File dir) throws Exception {
        // A folder payload with live on: the ROOT web app becomes a link to /live and the
        // springloaded agent is added.
        ImageSpecImpl spec = spec(PayloadFactory.create(PayloadFactoryTest.folder(dir, PayloadFactoryTest.webApp()), true), true);
        spec.setNewRelicLicenseKey("speckey");
        Map<String, CpioEntry> entries = build(spec, List.of());

        // The key set on the spec stays even though the payload's newrelic.yml also holds one.
        assertEquals("speckey", spec.getNewRelicLicenseKey());
        assertEquals(PayloadFactoryTest.NEWRELIC_YML, entries.get("newrelic/newrelic.yml").data());
        assertTrue(entries.containsKey("newrelic/newrelic/newrelic.jar"));
        assertTrue(entries.containsKey("javaagents/springloaded.jar"));
        assertEquals(new CpioEntry(0120444, "/live"), entries.get("tomcat/webapps/ROOT"));
        String script = entries.get("start.sh").data();
        // Agent order: springloaded with -noverify, then the newrelic agent with its config file,
        // then the payload's own agent.
        assertTrue(script.contains("-javaagent:/javaagents/springloaded.jar -noverify -javaagent:/newrelic/newrelic/newrelic.jar"
                + " -Dnewrelic.config.file=/newrelic/newrelic.yml -javaagent:/tomcat/webapps/ROOT/WEB-INF/javaagents/a.jar"), script);
        assertTrue(script.contains("export NEW_RELIC_LOG='STDOUT'\n"));
        // In live mode the agent logs to stdout and no app name is exported.
        assertFalse(script.contains("NEW_RELIC_APP_NAME"));
    }

    @Test
    void aPayloadKeyIsTakenWhenTheSpecHasNone(@TempDir File dir) throws Exception {
        ImageSpecImpl spec = spec(PayloadFactory.create(PayloadFactoryTest.war(dir, PayloadFactoryTest.webApp()), false), false);
        Map<String, CpioEntry> entries = build(spec, List.of());
        // With no key on the spec, the build stores the one found in the payload.
        assertEquals("abc123", spec.getNewRelicLicenseKey());
        assertTrue(entries.containsKey("newrelic/newrelic/newrelic.jar"));
    }

    @Test
    void aPayloadJreTakesThePlaceOfOpenJdk(@TempDir File dir) throws Exception {
        Map<String, String> files = Map.of("WEB-INF/web.xml", "<web-app/>", "WEB-INF/jre/bin/java", "java",
                "WEB-INF/jre/lib/security/cacerts", "jre cacerts");
        Map<String, CpioEntry> entries = build(spec(PayloadFactory.create(PayloadFactoryTest.war(dir, files), false), false), List.of());
        // A JRE in WEB-INF/jre replaces OpenJDK: /jre becomes a link to it, its java binary is
        // made executable, and its cacerts becomes the trust store.
        assertEquals(new CpioEntry(0120444, "/tomcat/webapps/ROOT/WEB-INF/jre"), entries.get("jre"));
        assertEquals(0100555, entries.get("tomcat/webapps/ROOT/WEB-INF/jre/bin/java").mode());
        assertEquals("jre cacerts", entries.get("cacerts/cacerts").data());
        assertFalse(entries.containsKey("jre/STAND-IN-openjdk.txt"));
    }

    @Test
    void anOpenJdkBelowNineTakesTheOldLayoutAndTheDefaultTrustStore(@TempDir File dir) throws Exception {
        Map<String, String> files = Map.of("WEB-INF/web.xml", "<web-app/>", "WEB-INF/local_policy.jar", "app policy");
        Component openjdk8 = inventory.get(ComponentId.OPENJDK, new Version("8.0.312"));
        ImageSpecImpl spec = spec(PayloadFactory.create(PayloadFactoryTest.war(dir, files), false), false);
        spec.setJmxCredentials("monitor s3cret");
        Map<String, CpioEntry> entries = build(spec, List.of(openjdk8));
        // For OpenJDK 8 the management and security files sit under jre/lib rather than jre/conf,
        // and rt.jar is present.
        assertEquals("monitor s3cret", entries.get("jre/lib/management/jmxremote.password").data());
        assertFalse(entries.containsKey("jre/conf/management/jmxremote.password"));
        assertEquals("app policy", entries.get("jre/lib/security/local_policy.jar").data());
        assertTrue(entries.containsKey("jre/lib/rt.jar"));
        // With no cacerts in the payload, the trust store is CertificateManager's default.
        byte[] defaultTrustStore = new CertificateManager().getDefaultTrustStore();
        assertEquals(new String(defaultTrustStore, java.nio.charset.StandardCharsets.UTF_8), entries.get("cacerts/cacerts").data());
    }
}
