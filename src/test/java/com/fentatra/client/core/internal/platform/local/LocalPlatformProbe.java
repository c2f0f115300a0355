package com.fentatra.client.core.internal.platform.local;

import com.fentatra.client.core.internal.console.Console;
import com.fentatra.client.core.internal.platform.local.virtualbox.VirtualBoxInstallation;
import com.fentatra.client.core.privateuse.util.PlatformTypeConfig;
import com.fentatra.generator.config.FentatraConfig;

import java.io.File;
import java.util.Map;

/**
 * Prints what this JVM detects: VirtualBox's health, version and info, and the platform that AUTO
 * chooses. The detection is cached per JVM, so each case runs in a JVM of its own.
 */
public class LocalPlatformProbe {
    public static void main(String[] args) {
        VirtualBoxInstallation installation = VirtualBoxInstallation.get();
        LocalPlatform<?> platform = new LocalPlatformFactory(new File("."), null, null, new Console(), PlatformTypeConfig.AUTO)
                .getLocalPlatform(new FentatraConfig(Map.of("logs.layout", "JSON")));
        System.out.println(installation.getHealth() + "|" + installation.getVersion() + "|" + installation.getInfo() + "|"
                + platform.getClass().getSimpleName() + "|" + platform.logsLayout);
    }
}
