/*
 * Probes the machine once for Hyper-V support and caches the resulting health for the process. On
 * the first get call it runs checks in a fixed order: OS and edition, then presence of the Get-VM
 * cmdlet, then admin group membership. It stops at the first failing check. The single
 * LocalPlatformHealth value is exposed directly or as text through getInfo.
 */
package com.fentatra.client.core.internal.platform.local.hyperv;

import com.fentatra.base.util.OSUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.client.core.internal.platform.local.LocalPlatformHealth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hyper-V installation details.
 */
public class HyperVInstallation {
    private final static Logger LOGGER = LoggerFactory.getLogger(HyperVInstallation.class);

    private final LocalPlatformHealth health;

    private HyperVInstallation(LocalPlatformHealth health) {
        this.health = health;
    }

    public LocalPlatformHealth getHealth() {
        return health;
    }

    /**
     * Shared by all callers; once set by get, the probe is not run again.
     */
    private static HyperVInstallation installation;

    public static HyperVInstallation get() {
        if (installation == null) {
            installation = computeHyperVInstallationDetails();
        }

        return installation;
    }

    private static HyperVInstallation computeHyperVInstallationDetails() {
        // Non-Windows hosts and Home editions are rejected before any PowerShell or whoami command
        // runs.
        if (!OSUtils.runningOnWindows() || isWindowsHomeEdition()) {
            return new HyperVInstallation(LocalPlatformHealth.UNSUPPORTED_OS);
        }

        if (!isHyperVInstalled()) {
            return new HyperVInstallation(LocalPlatformHealth.NOT_INSTALLED);
        }

        if (!isHyperVAdministrator()) {
            return new HyperVInstallation(LocalPlatformHealth.NOT_ADMIN);
        }

        return new HyperVInstallation(LocalPlatformHealth.OK);
    }

    /**
     * Matches "Home" anywhere in the registry query output, and unlike powershellCmdletExists it
     * catches no exception, so a failing command propagates out of get.
     */
    static boolean isWindowsHomeEdition() {
        return ShellUtils.execCommand("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "/v",
                "ProductName").contains("Home");
    }

    private static boolean isHyperVInstalled() {
        return powershellCmdletExists("Get-VM");
    }

    static boolean powershellCmdletExists(String cmdlet) {
        try {
            // The cmdlet name is spliced into the script, which echoes OK only when Get-Command
            // finds it; any other output, or an exception, yields false.
            return ShellUtils.execCommand("powershell", "if (Get-Command " + cmdlet + " -errorAction SilentlyContinue) { echo OK }").contains("OK");
        } catch (Exception e) {
            LOGGER.debug("Error while attempting to detect PowerShell " + cmdlet + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * A plain substring search over the CSV group listing; exceptions are not caught here.
     */
    static boolean isHyperVAdministrator() {
        // Expects to find HYPER-V_ADMINISTRATORS_SID in the output
        return ShellUtils.execCommand("whoami", "/groups", "/fo", "csv", "/nh").contains("S-1-5-32-578");
    }

    public String getInfo() {
        return health.toString();
    }
}
