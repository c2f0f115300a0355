package com.fentatra.client.core.internal.platform.local.virtualbox;

import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.client.core.internal.dev.DevAgent;
import com.fentatra.client.core.internal.platform.local.LocalPlatform;
import com.fentatra.generator.repository.Repository;

import java.io.File;

/**
 * Runs images in VirtualBox.
 */
public class VirtualBoxPlatform extends LocalPlatform<VirtualBoxPlatform> {
    /**
     * Whether the VirtualBox installation was healthy when the platform was created.
     */
    protected final boolean virtualBoxOK;

    /**
     * Whether VMs join a NAT network; null when the configuration doesn't say.
     */
    protected final Boolean useNatNetwork;

    public VirtualBoxPlatform(File workDir, Repository repository, DevAgent devAgent, LogsLayout logsLayout,
                              boolean virtualBoxOK, Boolean useNatNetwork) {
        super(workDir, repository, devAgent, logsLayout);
        this.virtualBoxOK = virtualBoxOK;
        this.useNatNetwork = useNatNetwork;
    }
}
