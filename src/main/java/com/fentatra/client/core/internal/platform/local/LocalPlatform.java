package com.fentatra.client.core.internal.platform.local;

import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.client.core.internal.dev.DevAgent;
import com.fentatra.generator.repository.Repository;

import java.io.File;

/**
 * A virtualization platform of this machine that runs images locally.
 *
 * @param <T> The platform's own type.
 */
public abstract class LocalPlatform<T extends LocalPlatform<T>> {
    protected final File workDir;
    protected final Repository repository;
    protected final DevAgent devAgent;
    protected final LogsLayout logsLayout;

    protected LocalPlatform(File workDir, Repository repository, DevAgent devAgent, LogsLayout logsLayout) {
        this.workDir = workDir;
        this.repository = repository;
        this.devAgent = devAgent;
        this.logsLayout = logsLayout;
    }
}
