/*
 * Builds the ramdisk for JVM payloads: native libraries, a JRE (bundled OpenJDK or one supplied by
 * a subclass), certificates, optional New Relic and Spring Loaded agents, and a launch script that
 * runs java. The constructor registers the always-needed components. `doAdjustSpecBasedOnConfig`
 * then reads the payload to choose the JRE and New Relic components and set the state that
 * `doBuild` relies on, so it must run first. Without it `openjdk` and `newrelic_java` are null
 * when installation dereferences them. Subclasses supply the custom JRE install, extra JVM
 * arguments and env var adjustments used while the launch script is assembled.
 */
package com.fentatra.generator.builder.ramdisk.jvm;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.Template;
import com.fentatra.generator.builder.certificate.CertificateManager;
import com.fentatra.generator.builder.ramdisk.RamDiskBuilder;
import com.fentatra.generator.image.ImageSpecImpl;
import com.fentatra.generator.inventory.Component;
import com.fentatra.generator.inventory.Inventory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JvmRamDiskBuilder<P extends JvmPayload> extends RamDiskBuilder<P> {
    private static final Logger LOGGER = LoggerFactory.getLogger(JvmRamDiskBuilder.class);

    protected static final String NATIVE_DIRECTORY = "native";
    protected static final String JRE_DIRECTORY = "jre";

    /**
     * The trailing space keeps the executable separate from the agent flags that follow it.
     */
    private static final String JAVA_EXE = "/" + JRE_DIRECTORY + "/bin/java ";
    /**
     * The ${xmx}, ${debug}, ${jmx} and ${jvmsysprops} placeholders stay in the command as written;
     * nothing in this class substitutes them. The trust store path matches where `installCacerts`
     * writes a payload-supplied cacerts file.
     */
    private static final String JAVA_ARGS =
            "${xmx}"
                    + " -XX:OnOutOfMemoryError=\"killall -3 java\""
                    + " -Djavax.net.ssl.trustStore=/cacerts/cacerts"
                    + " -Djavax.net.ssl.trustStorePassword=changeit"
                    + " -Djava.awt.headless=true"
                    + " -Dfile.encoding=UTF-8"
                    + " -Djava.net.preferIPv4Stack=true"
                    + " -Djava.security.egd=file:/dev/./urandom"
                    + " -Djdk.reflect.allowGetCallerClass=true"
                    + " ${debug}"
                    + " ${jmx}"
                    + " ${jvmsysprops}"
                    + " ";

    public static final String JMXREMOTE_PASSWORD_FILE = "jmxremote.password";

    private final Component libpng;
    private final Component zlib;
    private final Component freetype;
    private final Component ttf_bitstream_vera;
    /**
     * Set only for live specs and null otherwise; every use is guarded by the same isLive check.
     */
    private Component springloaded;
    /**
     * Set only when a New Relic license key ends up on the spec.
     */
    private Component newrelic_java;

    private Component openjdk;
    private byte[] cacertsBytes;
    private boolean customJRE;
    /**
     * True when the bundled OpenJDK is older than 9, which selects the lib-based layout and the
     * policy-jar overrides.
     */
    private boolean oldJRE;

    public JvmRamDiskBuilder(CertificateManager certificateManager, Inventory inventory, ImageSpecImpl spec, Collection<Component> payloadComps) {
        super(certificateManager, inventory, spec, payloadComps);

        libpng = getComponent(ComponentId.LIBPNG);
        zlib = getComponent(ComponentId.ZLIB);
        freetype = getComponent(ComponentId.FREETYPE);
        ttf_bitstream_vera = getComponent(ComponentId.TTF_BITSTREAM_VERA);

        components.addAll(Arrays.asList(libpng, zlib, freetype, ttf_bitstream_vera));

        if (spec.isLive()) {
            springloaded = getComponent(ComponentId.SPRINGLOADED);
            components.add(springloaded);
        }
    }

    @Override
    protected void doAdjustSpecBasedOnConfig() {
        customJRE = payload.hasCustomJRE();

        if (!customJRE) {
            openjdk = getComponent(ComponentId.OPENJDK);
            // Example: an OpenJDK version of 8.x compares below 9.0.0, so oldJRE is true; 11.x
            // gives false.
            oldJRE = openjdk.getVersion().compareTo(new Version("9.0.0")) < 0;
            components.add(openjdk);
        } else {
            if (!messagesDisplayed) {
                LOGGER.debug("Overriding OpenJDK JRE with custom JRE included in payload ...");
            }
        }

        cacertsBytes = payload.getCACerts();
        if (cacertsBytes != null) {
            if (!messagesDisplayed) {
                LOGGER.debug("Overriding default cacerts with cacerts included in payload ...");
            }
        }

        NewRelicConfig newRelicConfig = payload.getNewRelicConfig();
        // A license key already on the spec takes precedence; the payload's key is used only to
        // fill an empty one.
        if (spec.getNewRelicLicenseKey() == null && newRelicConfig != null) {
            spec.setNewRelicLicenseKey(newRelicConfig.getLicenseKey());
        }

        if (spec.getNewRelicLicenseKey() != null) {
            if (!messagesDisplayed) {
                LOGGER.debug("Detected New Relic config");
            }

            newrelic_java = getComponent(ComponentId.NEWRELIC_JAVA);
            components.add(newrelic_java);
        }
    }

    @Override
    public final void doBuild() throws IOException {
        // The font archive is not installed here; it is installed only in `installOpenJDK`, so a
        // custom JRE gets no bundled fonts.
        ramDisk.installTarGzArchive(libpng.getBytes(), "");
        ramDisk.installTarGzArchive(zlib.getBytes(), "");
        ramDisk.installTarGzArchive(freetype.getBytes(), "");

        installJRE();

        // Uses the same license-key check that loaded `newrelic_java`.
        if (spec.getNewRelicLicenseKey() != null) {
            installNewRelicJavaAgent();
        }

        installJavaAgents();
    }

    private void installJRE() throws IOException {
        if (customJRE) {
            installCustomJRE();
        } else {
            installOpenJDK();
        }

        // cacerts is handled after either JRE path so a payload-supplied file is always written.
        installCacerts();
    }

    protected abstract void installCustomJRE() throws IOException;

    private void installOpenJDK() throws IOException {
        ramDisk.createDir(JRE_DIRECTORY);

        // Pre-9 JREs keep the policy jars in lib/security, so those directories are created before
        // any payload override is written there.
        if (oldJRE) {
            ramDisk.createDir(JRE_DIRECTORY + "/lib");
            ramDisk.createDir(JRE_DIRECTORY + "/lib/security");

            byte[] localPolicyJar = payload.getLocalPolicyJar();
            if (localPolicyJar != null) {
                LOGGER.debug("Overriding JRE local_policy.jar with version included in payload ...");
                ramDisk.createFile(JRE_DIRECTORY + "/lib/security/local_policy.jar", false, localPolicyJar);
            }

            byte[] usExportPolicyJar = payload.getUsExportPolicyJar();
            if (usExportPolicyJar != null) {
                LOGGER.debug("Overriding JRE US_export_policy.jar with version included in payload ...");
                ramDisk.createFile(JRE_DIRECTORY + "/lib/security/US_export_policy.jar", false, usExportPolicyJar);
            }
        }

        ramDisk.installTarGzArchive(openjdk.getBytes(), JRE_DIRECTORY + "/");

        // Example: for Java 8 the password file lands at jre/lib/management/jmxremote.password;
        // for Java 11 it lands at jre/conf/management/jmxremote.password.
        String jreConfDir = oldJRE ? "lib" : "conf";

        // The JMX password file goes under lib/management or conf/management, depending on the JRE
        // layout. Its credentials are a setting of the spec.
        ramDisk.createFile(JRE_DIRECTORY + "/" + jreConfDir + "/" + "management/" + JMXREMOTE_PASSWORD_FILE,
                false,
                spec.getJmxCredentials());

        // Points the JRE's expected freetype library at the system location rather than a bundled
        // copy.
        ramDisk.createSymLink(JRE_DIRECTORY + "/lib/amd64/libfreetype.so.6", "/usr/lib/x86_64-linux-gnu/libfreetype.so.6");

        ramDisk.createDir("ttf-bitstream-vera");
        ramDisk.installTarGzArchive(ttf_bitstream_vera.getBytes(), "ttf-bitstream-vera/");

        ramDisk.createDir(JRE_DIRECTORY + "/lib/fonts");
        // These links resolve into the ttf-bitstream-vera directory extracted just above at the
        // ramdisk root, so it must be installed first.
        ramDisk.createSymLink(JRE_DIRECTORY + "/lib/fonts/LucidaSansRegular.ttf", "/ttf-bitstream-vera/Vera.ttf");
        ramDisk.createSymLink(JRE_DIRECTORY + "/lib/fonts/fallback", "/ttf-bitstream-vera");
        ramDisk.createSymLink(JRE_DIRECTORY + "/lib/fontconfig.properties", "/ttf-bitstream-vera/fontconfig.properties");
    }

    @Override
    protected void installCacerts() throws IOException {
        if (cacertsBytes != null) {
            // The payload's file is written before the superclass step runs.
            ramDisk.createFile("cacerts/cacerts", false, cacertsBytes);
        }

        super.installCacerts();
    }

    private void installNewRelicJavaAgent() throws IOException {
        // Without a payload config a minimal YAML is generated holding only the license key under
        // "common"; otherwise the payload's config text is used verbatim.
        String newRelicConfig = payload.getNewRelicConfig() == null ?
                "common:\n" +
                "  license_key: '" + spec.getNewRelicLicenseKey() + "'"
                    : payload.getNewRelicConfig().getConfig();

        ramDisk.createFile("newrelic/newrelic.yml", false, newRelicConfig);
        // The launch script loads the agent from /newrelic/newrelic/newrelic.jar, one level below
        // this extraction directory.
        ramDisk.installZipArchive(newrelic_java.getBytes(), "newrelic/");
    }

    @Override
    protected void doGenerateEnvVars(Map<EnvVarName, EnvVarValue> envVars) {
        String jvmArgs = spec.getJvm().getJvmArgs();

        envVars.put(EnvVarName.FENTATRA_JVM_ARGS, EnvVarValue.flexi(jvmArgs));
        envVars.put(EnvVarName.FENTATRA_JVM_MAIN_CLASS, EnvVarValue.flexi(spec.getJvm().getMainClass()));
        envVars.put(EnvVarName.FENTATRA_JVM_MAIN_ARGS, EnvVarValue.flexi(spec.getJvm().getMainArgs()));
        // The boolean is stored as the string "true" or "false".
        envVars.put(EnvVarName.FENTATRA_JVM_JMX, EnvVarValue.flexi("" + spec.getJvm().isJmx()));

        if (spec.getNewRelicLicenseKey() != null) {
            envVars.put(EnvVarName.of("NEW_RELIC_LOG"), EnvVarValue.asIs("STDOUT"));
        }
    }

    /**
     * The default is no extra agents; subclasses may override it to add runtime agents ahead of
     * the payload's.
     */
    protected Collection<String> getRuntimeJavaAgents() {
        return Collections.emptyList();
    }

    protected abstract String computeJvmExtraArgs();
    protected abstract void adjustEnvVars(Map<EnvVarName, EnvVarValue> envVars);

    private void installJavaAgents() throws IOException {
        ramDisk.createDir("javaagents");

        if (spec.isLive()) {
            ramDisk.createFile("javaagents/springloaded.jar", false, springloaded.getBytes());
        }
    }

    @Override
    protected String createLaunchScript(String straceCmd, Map<EnvVarName, EnvVarValue> envVars) {
        //========================================================================================
        // Detect Java Agents
        //========================================================================================
        StringBuilder javaAgents = new StringBuilder();

        if (spec.isLive()) {
            // The path matches the jar written by `installJavaAgents` for live specs.
            javaAgents.append("-javaagent:/javaagents/springloaded.jar -noverify ");
        }

        if (spec.getNewRelicLicenseKey() != null) {
            javaAgents.append("-javaagent:/newrelic/newrelic/newrelic.jar -Dnewrelic.config.file=/newrelic/newrelic.yml ");
        }

        List<String> allJavaAgents = new ArrayList<>();
        // Runtime agents come first, then the payload's, and each is prefixed with -javaagent: in
        // that order.
        allJavaAgents.addAll(getRuntimeJavaAgents());
        allJavaAgents.addAll(payload.getJavaAgents());

        for (String javaAgent : allJavaAgents) {
            javaAgents.append("-javaagent:").append(javaAgent).append(" ");
        }

        // The subclass hooks run here, adjusting the env vars before the extra JVM arguments are
        // computed.
        adjustEnvVars(envVars);

        String jvmExtraArgs = computeJvmExtraArgs();

        // Double quotes are backslash-escaped, so -XX:OnOutOfMemoryError="killall -3 java" becomes
        // -XX:OnOutOfMemoryError=\"killall -3 java\" in the templated script.
        String javaCmd = createJavaCmd(javaAgents.toString(), jvmExtraArgs).replace("\"", "\\\"");

        return Template.process("generator/launch-jvm.template", getStartDir(), javaCmd, straceCmd);
    }

    static String createJavaCmd(String javaAgents, String jvmExtraArgs) {
        // The parts are joined with single spaces. Several parts already end in a space, so
        // doubled spaces appear. The last three parts are the env var names in their quoted form,
        // so the JVM args, main class and main args are taken from the environment at run time.
        return StringUtils.collectionToDelimitedString(Arrays.asList(
                JAVA_EXE,
                javaAgents,
                JAVA_ARGS,
                jvmExtraArgs,
                EnvVarName.FENTATRA_JVM_ARGS.quote(),
                EnvVarName.FENTATRA_JVM_MAIN_CLASS.quote(),
                EnvVarName.FENTATRA_JVM_MAIN_ARGS.quote()
        ), " ");
    }

    @Override
    protected void addAdditionalPreCmds(List<String> preCmds) {
        super.addAdditionalPreCmds(preCmds);

        if (payload.getNewRelicConfig() == null) {
            // Without a New Relic config, name the app $FENTATRA_APP ($FENTATRA_ENV)
            preCmds.add("export NEW_RELIC_APP_NAME=\"$FENTATRA_APP ($FENTATRA_ENV)\"");
        }
    }

    @Override
    protected final DbType detectDbType() {
        return payload.detectDbType();
    }

    @Override
    protected String extraPathDirs() {
        // The leading colon lets this be appended directly to an existing PATH value.
        return ":/" + NATIVE_DIRECTORY + "/bin";
    }

    @Override
    protected String extraLdLibraryPathDirs() {
        // The leading colon lets this be appended directly to an existing LD_LIBRARY_PATH value.
        return ":/" + NATIVE_DIRECTORY + "/lib";
    }
}
