package com.fentatra.client.core.internal.console;

import com.fentatra.client.core.internal.platform.local.LocalPlatformHealth;
import com.fentatra.client.core.internal.platform.local.virtualbox.VirtualBoxInstallation;

/**
 * The user's console.
 */
public class Console {
    /**
     * @return Whether the VirtualBox installation of this machine is healthy.
     */
    public boolean isVirtualBoxOK() {
        return VirtualBoxInstallation.get().getHealth() == LocalPlatformHealth.OK;
    }
}
