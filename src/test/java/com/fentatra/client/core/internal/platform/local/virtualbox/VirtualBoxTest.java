/*
 * Tests parsing of VM info text and of the raw version string, and the search for the VBoxManage
 * binary. VM info is a list of key="value" lines, read here for forwarded NAT ports by service
 * name and for file paths.
 */
package com.fentatra.client.core.internal.platform.local.virtualbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.types.Version;
import com.fentatra.client.core.internal.platform.local.LocalPlatformHealth;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class VirtualBoxTest {
    /**
     * CRLF line endings, as on Windows; the trailing empty element ends the last line with one
     * too.
     */
    private static final String INFO = String.join("\r\n",
            "name=\"web\"",
            "CfgFile=\"C:\\Users\\me\\VirtualBox VMs\\web\\web.vbox\"",
            "storagecontrollername0=\"SATA\"",
            "\"SATA-0-0\"=\"C:\\Users\\me\\VirtualBox VMs\\web\\disk.vmdk\"",
            "Forwarding(0)=\"http,tcp,,8080,,80\"",
            "Forwarding(1)=\"ssh,tcp,127.0.0.1,2222,,22\"",
            "");

    @Test
    void vmInfoGivesServicesPortsAndFiles() {
        VirtualBoxVmInfo info = new VirtualBoxVmInfo(INFO);
        // Copying through a TreeSet sorts the names, so the check does not depend on the order
        // forwardedServices returns.
        assertEquals(List.of("http", "ssh"), List.copyOf(new TreeSet<>(info.forwardedServices())));
        // Forwarding(0) is http,tcp,,8080,,80, so the host port 8080 is returned, not the guest
        // port 80.
        assertEquals(Port.of("8080"), info.getNatForwardedPort("http"));
        assertEquals(Port.of("2222"), info.getNatForwardedPort("ssh"));
        assertNull(info.getNatForwardedPort("https"));
        // Backslashes in the stored paths come back as forward slashes.
        assertEquals("C:/Users/me/VirtualBox VMs/web/web.vbox", info.getCfgFile());
        assertEquals("C:/Users/me/VirtualBox VMs/web/disk.vmdk", info.getDiskFile());

        // Without a CfgFile line the getter throws, and the message carries the whole input.
        FentatraException error = assertThrows(FentatraException.class, () -> new VirtualBoxVmInfo("name=\"web\"\n").getCfgFile());
        assertEquals("Invalid VirtualBox VM info (missing CfgFile): name=\"web\"\n", error.getMessage());
    }

    @Test
    void theRawVersionDecidesTheHealth() {
        // 5.2.18r124319 gives OK and a version cut to 5.2; 5.0 is still OK while 4.3.40 is
        // OUTDATED.
        VirtualBoxInstallation ok = VirtualBoxInstallation.getVirtualBoxInstallationDetailsForRawVersion("5.2.18r124319");
        assertEquals(LocalPlatformHealth.OK, ok.getHealth());
        assertEquals(new Version("5.2"), ok.getVersion());
        assertEquals(LocalPlatformHealth.OK, VirtualBoxInstallation.getVirtualBoxInstallationDetailsForRawVersion("5.0").getHealth());
        assertEquals(LocalPlatformHealth.OUTDATED, VirtualBoxInstallation.getVirtualBoxInstallationDetailsForRawVersion("4.3.40").getHealth());
        // A lone major number gives BROKEN but keeps the raw text.
        VirtualBoxInstallation shortOutput = VirtualBoxInstallation.getVirtualBoxInstallationDetailsForRawVersion("7");
        assertEquals(LocalPlatformHealth.BROKEN, shortOutput.getHealth());
        assertEquals("7", shortOutput.getRawVersion());
    }

    @Test
    void theBinaryIsLookedForInTheUsualFolders() {
        assertEquals("/usr/bin/sh", VirtualBoxInstallation.findVBoxManageBinary("sh"));
        assertNull(VirtualBoxInstallation.findVBoxManageBinary("no-such-command"));
    }
}
