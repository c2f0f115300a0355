/*
 * Holds the settings for running images in Hyper-V. The shared local-platform state goes to the
 * LocalPlatform constructor, and the Windows user name and password are stored as given, without
 * any check.
 */
package com.fentatra.client.core.internal.platform.local.hyperv;

import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.client.core.internal.dev.DevAgent;
import com.fentatra.client.core.internal.platform.local.LocalPlatform;
import com.fentatra.generator.repository.Repository;

import java.io.File;

/**
 * Runs images in Hyper-V, as the given Windows user.
 */
public class HyperVPlatform extends LocalPlatform<HyperVPlatform> {
    /**
     * Protected, and not read in this class, so only subclasses and the package use these
     * credentials.
     */
    protected final String user;
    protected final String password;

    public HyperVPlatform(File workDir, Repository repository, DevAgent devAgent, LogsLayout logsLayout,
                          String user, String password) {
        super(workDir, repository, devAgent, logsLayout);
        this.user = user;
        this.password = password;
    }
}
