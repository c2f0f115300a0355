/*
 * Locates the VBoxManage binary when the class loads, then on first get runs it with -v and caches
 * a health classification. The version text is cut to its first three characters, parsed as a
 * Version and compared with a 5.0 minimum to give OK or OUTDATED. A parse failure or execution
 * failure gives BROKEN, and a missing binary gives NOT_INSTALLED. getInfo turns the cached health
 * and version into a user-facing line.
 */
package com.fentatra.client.core.internal.platform.local.virtualbox;

import com.fentatra.base.types.Version;
import com.fentatra.base.util.OSUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.client.core.internal.platform.local.LocalPlatformHealth;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VirtualBox installation details.
 */
public class VirtualBoxInstallation {
    private final Version version;

    private final String rawVersion;

    private final LocalPlatformHealth health;

    private VirtualBoxInstallation(Version version, String rawVersion, LocalPlatformHealth health) {
        this.version = version;
        this.rawVersion = rawVersion;
        this.health = health;
    }

    public Version getVersion() {
        return version;
    }

    public String getRawVersion() {
        return rawVersion;
    }

    public LocalPlatformHealth getHealth() {
        return health;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualBoxInstallation.class);

    final static String EXECUTABLE = OSUtils.runningOnWindows() ? "VBoxManage.exe" : "VBoxManage";

    /**
     * Resolved during static initialization, which relies on LOGGER and EXECUTABLE being declared
     * above so they are already set; null when no searched location holds the binary.
     */
    private static final String vboxManage = findVBoxManageBinary(EXECUTABLE);

    final static Version MINIMUM_SUPPORTED_VERSION = new Version("5.0");

    /**
     * Cached for the process; once set by get, VBoxManage is not run again.
     */
    private static VirtualBoxInstallation virtualBoxInstallation;

    public static VirtualBoxInstallation get() {
        if (virtualBoxInstallation == null) {
            virtualBoxInstallation = computeVirtualBoxInstallationDetails();
        }

        return virtualBoxInstallation;
    }

    private static VirtualBoxInstallation computeVirtualBoxInstallationDetails() {
        // No binary found at class load means NOT_INSTALLED without running any command.
        if (vboxManage == null) {
            return new VirtualBoxInstallation(null, null, LocalPlatformHealth.NOT_INSTALLED);
        }

        try {
            // Any exception while running the binary marks the installation BROKEN with neither
            // version nor raw text.
            String rawVersion = ShellUtils.execCommand(vboxManage, "-v").trim();
            return getVirtualBoxInstallationDetailsForRawVersion(rawVersion);
        } catch (Exception e) {
            return new VirtualBoxInstallation(null, null, LocalPlatformHealth.BROKEN);
        }
    }

    static VirtualBoxInstallation getVirtualBoxInstallationDetailsForRawVersion(String rawVersion) {
        Version version;
        try {
            // Only the first three characters are parsed, so "6.1.38" becomes "6.1"; a string
            // shorter than three characters throws and becomes BROKEN, keeping the raw text for
            // display.
            version = new Version(rawVersion.substring(0, 3));
        } catch (Exception e) {
            return new VirtualBoxInstallation(null, rawVersion, LocalPlatformHealth.BROKEN);
        }

        int compareWithMinimum = version.compareTo(MINIMUM_SUPPORTED_VERSION);
        // An OUTDATED result still carries its parsed version and raw text so getInfo can show
        // them.
        if (compareWithMinimum < 0) {
            return new VirtualBoxInstallation(version, rawVersion, LocalPlatformHealth.OUTDATED);
        }

        return new VirtualBoxInstallation(version, rawVersion, LocalPlatformHealth.OK);
    }

    static String getVboxManage() {
        return vboxManage;
    }

    /**
     * On Windows the search order is the two installer environment variables, then
     * ProgramFiles\Oracle\VirtualBox. Elsewhere it is /usr/bin, then /usr/local/bin. If none holds
     * the binary, the bare name is returned only when a folder of PATH holds it, otherwise null.
     */
    static String findVBoxManageBinary(String executable) {
        String[] searchDirs;

        if (OSUtils.runningOnWindows()) {
            searchDirs = new String[] {System.getenv("VBOX_MSI_INSTALL_PATH"),
                    System.getenv("VBOX_INSTALL_PATH"),
                    System.getenv("ProgramFiles") + "\\Oracle\\VirtualBox"};
        } else {
            searchDirs = new String[] {"/usr/bin", "/usr/local/bin"};
        }

        // The fixed directories are tried first; PATH is consulted only when none of them holds
        // the binary.
        String vboxManage = ShellUtils.findCommandInDirs(executable, searchDirs);

        String path = System.getenv("PATH");
        // Returns the bare executable name rather than a full path, so the command is later run by
        // name.
        if (vboxManage == null && path != null && ShellUtils.findCommandInDirs(executable, path.split(File.pathSeparator)) != null) {
            LOGGER.debug("Found " + executable + " on PATH");
            return executable;
        }

        return vboxManage;
    }

    public String getInfo() {
        // Only OK returns the bare raw version; NOT_INSTALLED and any other health fall to the
        // default install hint.
        switch (health) {
            case OK: return getRawVersion();
            case OUTDATED: return getRawVersion() + " (" + health + ") -> Update to the latest version from https://www.virtualbox.org";
            case BROKEN: return health + " -> Execute " + EXECUTABLE + " -v for details";
            default: return health + " -> Install the latest version from https://www.virtualbox.org";
        }
    }
}
