/*
 * Chooses the local virtualization platform, VirtualBox or Hyper-V, from the configured platform
 * type and, in AUTO mode, from each installation's health probe. getLocalPlatform routes to one of
 * two private getters. Each getter builds its platform on first use from the config plus the work
 * directory, repository, dev agent and console given to the constructor. It then returns that same
 * instance on later calls.
 */
package com.fentatra.client.core.internal.platform.local;

import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.client.core.internal.console.Console;
import com.fentatra.client.core.internal.dev.DevAgent;
import com.fentatra.client.core.internal.platform.local.hyperv.HyperVInstallation;
import com.fentatra.client.core.internal.platform.local.hyperv.HyperVPlatform;
import com.fentatra.client.core.internal.platform.local.virtualbox.VirtualBoxInstallation;
import com.fentatra.client.core.internal.platform.local.virtualbox.VirtualBoxPlatform;
import com.fentatra.client.core.privateuse.util.PlatformTypeConfig;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.repository.Repository;

import java.io.File;

/**
 * Factory for LocalPlatform.
 */
public class LocalPlatformFactory {
    private final File workDir;

    private final Repository repository;

    private final DevAgent devAgent;

    private final Console console;

    private final PlatformTypeConfig platform;

    /**
     * Null until first requested, then reused; config passed on later calls is not read again.
     */
    private VirtualBoxPlatform virtualBoxPlatform;

    private HyperVPlatform hyperVPlatform;

    public LocalPlatformFactory(File workDir, Repository repository, DevAgent devAgent, Console console, PlatformTypeConfig platform) {
        this.workDir = workDir;
        this.repository = repository;
        this.devAgent = devAgent;
        this.console = console;
        this.platform = platform;
    }

    /**
     * VIRTUALBOX or HYPERV forces that platform, and AUTO prefers VirtualBox when its health is
     * OK, then Hyper-V when its health is OK. For example, AUTO where VirtualBox reports
     * NOT_INSTALLED and Hyper-V reports OK yields Hyper-V.
     */
    public LocalPlatform<?> getLocalPlatform(FentatraConfig config) {
        if (platform == PlatformTypeConfig.VIRTUALBOX || (platform == PlatformTypeConfig.AUTO && isVirtualBoxAvailable())) {
            return getVirtualBoxPlatform(config);
        }

        // In AUTO mode the Hyper-V probe runs only after the VirtualBox probe has failed, so a
        // healthy VirtualBox means no Hyper-V shell commands are run.
        if (platform == PlatformTypeConfig.HYPERV || (platform == PlatformTypeConfig.AUTO && isHyperVAvailable())) {
            return getHyperVPlatform(config);
        }

        // Reached in AUTO mode when neither installation reports OK, and for any other platform
        // type value, so VirtualBox is the fallback even when unhealthy.
        return getVirtualBoxPlatform(config);
    }

    private boolean isVirtualBoxAvailable() {
        return VirtualBoxInstallation.get().getHealth() == LocalPlatformHealth.OK;
    }

    private boolean isHyperVAvailable() {
        return HyperVInstallation.get().getHealth() == LocalPlatformHealth.OK;
    }

    private HyperVPlatform getHyperVPlatform(FentatraConfig config) {
        // Only this first call reads the logs layout and Windows credentials from config.
        if (hyperVPlatform == null) {
            LogsLayout logsLayout = config.logs.layout.get();
            hyperVPlatform = new HyperVPlatform(workDir, repository, devAgent, logsLayout, config.windows.user.get(), config.windows.password.get());
        }

        return hyperVPlatform;
    }

    private VirtualBoxPlatform getVirtualBoxPlatform(FentatraConfig config) {
        if (virtualBoxPlatform == null) {
            LogsLayout logsLayout = config.logs.layout.get();
            final Boolean useNatNetwork = config.virtualboxNatnetwork.get();
            virtualBoxPlatform = new VirtualBoxPlatform(workDir, repository, devAgent, logsLayout, console.isVirtualBoxOK(), useNatNetwork);
        }

        return virtualBoxPlatform;
    }
}
