package com.fentatra.generator.builder.ramdisk.jvm.tomcat;

import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.types.ComponentId;
import com.fentatra.generator.builder.certificate.CertificateManager;
import com.fentatra.generator.builder.ramdisk.jvm.JvmRamDiskBuilder;
import com.fentatra.generator.image.ImageSpecImpl;
import com.fentatra.generator.inventory.Component;
import com.fentatra.generator.inventory.Inventory;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Builds the ramdisk of a Tomcat web application: Tomcat (a component) in /tomcat, the payload as
 * its ROOT application in /tomcat/webapps/ROOT.
 */
public class TomcatRamDiskBuilder extends JvmRamDiskBuilder<TomcatPayload> {
    private static final String TOMCAT_DIRECTORY = "tomcat";
    private static final String ROOT_APP_DIRECTORY = TOMCAT_DIRECTORY + "/webapps/ROOT";

    private final Component tomcat;

    public TomcatRamDiskBuilder(CertificateManager certificateManager, Inventory inventory, ImageSpecImpl spec, Collection<Component> payloadComps) {
        super(certificateManager, inventory, spec, payloadComps);
        tomcat = getComponent(ComponentId.TOMCAT);
        if (!components.contains(tomcat)) {
            components.add(tomcat);
        }
    }

    /**
     * The JRE is the one in the payload's WEB-INF/jre, which lands in /tomcat/webapps/ROOT (or
     * behind its link to /live).
     */
    @Override
    protected void installCustomJRE() throws IOException {
        ramDisk.createSymLink(JRE_DIRECTORY, "/" + ROOT_APP_DIRECTORY + "/WEB-INF/jre");
    }

    /**
     * The payload's server.xml and keystore are written before Tomcat is extracted, so that they
     * stand in place of Tomcat's own.
     */
    @Override
    protected void installPayload() throws IOException {
        byte[] serverXml = payload.getServerXml();
        if (serverXml != null) {
            ramDisk.createFile(TOMCAT_DIRECTORY + "/conf/server.xml", false, serverXml);
        }
        byte[] keyStore = payload.getKeyStore();
        if (keyStore != null) {
            ramDisk.createFile(TOMCAT_DIRECTORY + "/conf/keystore.jks", false, keyStore);
        }
        ramDisk.installTarGzArchive(tomcat.getBytes(), TOMCAT_DIRECTORY + "/");
        payload.installInto(ramDisk, ROOT_APP_DIRECTORY);
    }

    @Override
    protected String computeJvmExtraArgs() {
        String home = "/" + TOMCAT_DIRECTORY;
        return "-Dcatalina.home=" + home + " -Dcatalina.base=" + home + " -Djava.io.tmpdir=/tmp"
                + " -classpath " + home + "/bin/bootstrap.jar:" + home + "/bin/tomcat-juli.jar";
    }

    /**
     * Tomcat is started through its bootstrap class, whatever main class the spec names.
     */
    @Override
    protected void adjustEnvVars(Map<EnvVarName, EnvVarValue> envVars) {
        envVars.put(EnvVarName.FENTATRA_JVM_MAIN_CLASS, EnvVarValue.asIs("org.apache.catalina.startup.Bootstrap"));
        envVars.put(EnvVarName.FENTATRA_JVM_MAIN_ARGS, EnvVarValue.asIs("start"));
    }
}
