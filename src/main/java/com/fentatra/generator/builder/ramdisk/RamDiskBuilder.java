package com.fentatra.generator.builder.ramdisk;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Pair;
import com.fentatra.generator.builder.certificate.CertificateManager;
import com.fentatra.generator.image.ImageSpecImpl;
import com.fentatra.generator.inventory.Component;
import com.fentatra.generator.inventory.Inventory;
import com.fentatra.generator.payload.Payload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the ramdisk (initrd.gz) of an image: its runtime, its payload, and the start script that
 * sets the environment and launches the payload.
 *
 * @param <P> The kind of payload.
 */
public abstract class RamDiskBuilder<P extends Payload> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RamDiskBuilder.class);

    /**
     * The script that starts the image, at the root of the ramdisk.
     */
    public static final String START_SCRIPT = "start.sh";

    private static final String CACERTS = "cacerts/cacerts";
    private static final String SYSCTL_CONF = "etc/sysctl.conf";

    private final CertificateManager certificateManager;
    private final Inventory inventory;
    private final Collection<Component> payloadComps;
    /**
     * The payload's sysctl.conf as a path of the image, or null.
     */
    private String sysCtlConfPath;

    /**
     * The components that the image holds.
     */
    protected final List<Component> components;
    protected final P payload;
    protected final ImageSpecImpl spec;
    /**
     * The ramdisk being written, during {@link #build()}.
     */
    protected RamDisk ramDisk;
    /**
     * Whether a build already ran, so that its messages are not logged again.
     */
    protected boolean messagesDisplayed;

    /**
     * @param payloadComps The components that the caller chose for the payload; they are part of
     *                     the image, and {@link #getComponent} takes their versions.
     */
    @SuppressWarnings("unchecked")
    public RamDiskBuilder(CertificateManager certificateManager, Inventory inventory, ImageSpecImpl spec, Collection<Component> payloadComps) {
        this.certificateManager = certificateManager;
        this.inventory = inventory;
        this.spec = spec;
        this.payload = (P) spec.getPayload();
        this.payloadComps = payloadComps;
        this.components = new ArrayList<>(payloadComps);
    }

    /**
     * Builds the ramdisk: the spec is adjusted to the payload, the runtime installed (the payload's
     * cacerts before the default one), then the payload and its sysctl.conf, then the start script.
     *
     * @return The gzip-compressed cpio archive, initrd.gz.
     */
    public byte[] build() throws IOException {
        doAdjustSpecBasedOnConfig();
        messagesDisplayed = true;
        LOGGER.debug("Building ramdisk with " + components);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (RamDisk disk = new RamDisk(out)) {
            ramDisk = disk;
            doBuild();
            installPayload();
            sysCtlConfPath = installSysCtlConf();

            Map<EnvVarName, EnvVarValue> envVars = new LinkedHashMap<>();
            doGenerateEnvVars(envVars);
            DbType dbType = detectDbType();
            if (dbType != DbType.NONE) {
                envVars.put(EnvVarName.of("FENTATRA_DB_TYPE"), EnvVarValue.asIs(dbType.name()));
            }
            List<String> preCmds = new ArrayList<>();
            addAdditionalPreCmds(preCmds);
            // The launch script may adjust the variables, so they are written after it is made. The
            // strace prefix is a shell variable of the running image, like ${xmx}.
            String launchScript = createLaunchScript("${strace}", envVars);

            StringBuilder script = new StringBuilder("#!/bin/sh\n");
            script.append("export PATH=\"$PATH").append(extraPathDirs()).append("\"\n");
            script.append("export LD_LIBRARY_PATH=\"$LD_LIBRARY_PATH").append(extraLdLibraryPathDirs()).append("\"\n");
            for (Map.Entry<EnvVarName, EnvVarValue> envVar : envVars.entrySet()) {
                script.append(envVar.getValue().toExport(envVar.getKey())).append('\n');
            }
            for (String preCmd : preCmds) {
                script.append(preCmd).append('\n');
            }
            script.append(launchScript);
            ramDisk.createFile(START_SCRIPT, true, script.toString());
        } finally {
            ramDisk = null;
        }
        return out.toByteArray();
    }

    /**
     * @return The payload's sysctl.conf as a path of the image, written to /etc/sysctl.conf where
     * the payload gives its contents; null when it has none.
     */
    private String installSysCtlConf() {
        Pair<String, byte[]> sysCtlConf = payload.getSysCtlConf();
        if (sysCtlConf == null) {
            return null;
        }
        if (sysCtlConf.getSecond() != null) {
            ramDisk.createFile(SYSCTL_CONF, false, sysCtlConf.getSecond());
            return "/" + SYSCTL_CONF;
        }
        return getStartDir() + "/" + sysCtlConf.getFirst();
    }

    /**
     * @return The component of the payload's components with that id, or else the inventory's
     * default version of it.
     */
    protected Component getComponent(ComponentId id) {
        for (Component component : payloadComps) {
            if (component.getId() == id) {
                return component;
            }
        }
        return inventory.get(id, null);
    }

    /**
     * @return The folder that the payload starts in, named after its type, e.g. "/tomcat".
     */
    protected String getStartDir() {
        return "/" + payload.getType().name().toLowerCase();
    }

    /**
     * Writes the default Java trust store unless one already stands.
     */
    protected void installCacerts() throws IOException {
        if (!ramDisk.exists(CACERTS)) {
            ramDisk.createFile(CACERTS, false, certificateManager.getDefaultTrustStore());
        }
    }

    /**
     * Adds the commands that the start script runs before the launch script: here, loading the
     * payload's sysctl.conf.
     */
    protected void addAdditionalPreCmds(List<String> preCmds) {
        if (sysCtlConfPath != null) {
            preCmds.add("sysctl -p " + sysCtlConfPath);
        }
    }

    /**
     * Adjusts the spec and the components to the payload, before anything is written.
     */
    protected abstract void doAdjustSpecBasedOnConfig();

    /**
     * Installs the runtime.
     */
    protected abstract void doBuild() throws IOException;

    /**
     * Installs the payload, after the runtime.
     */
    protected abstract void installPayload() throws IOException;

    protected abstract void doGenerateEnvVars(Map<EnvVarName, EnvVarValue> envVars);

    /**
     * @return The end of the start script, which launches the payload.
     */
    protected abstract String createLaunchScript(String straceCmd, Map<EnvVarName, EnvVarValue> envVars);

    protected abstract DbType detectDbType();

    /**
     * @return What the start script appends to PATH, e.g. ":/native/bin".
     */
    protected abstract String extraPathDirs();

    /**
     * @return What the start script appends to LD_LIBRARY_PATH, e.g. ":/native/lib".
     */
    protected abstract String extraLdLibraryPathDirs();
}
