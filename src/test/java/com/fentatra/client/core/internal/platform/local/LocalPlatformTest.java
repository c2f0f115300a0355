/*
 * Tests how local virtualization platforms are detected and how the factory chooses one. Detection
 * is cached per JVM, so each VirtualBox case goes through probe, which runs a separate JVM and
 * compares the pipe-separated line it prints; the Hyper-V and factory cases run in this JVM.
 */
package com.fentatra.client.core.internal.platform.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.client.core.internal.console.Console;
import com.fentatra.client.core.internal.platform.local.hyperv.HyperVInstallation;
import com.fentatra.client.core.internal.platform.local.hyperv.HyperVPlatform;
import com.fentatra.client.core.internal.platform.local.virtualbox.VirtualBoxPlatform;
import com.fentatra.client.core.privateuse.util.PlatformTypeConfig;
import com.fentatra.generator.config.FentatraConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalPlatformTest {
    /**
     * Shared configuration; the factory test checks that its TEXT logs layout reaches the Hyper-V
     * platform.
     */
    private static final FentatraConfig CONFIG = new FentatraConfig(Map.of("logs.layout", "TEXT", "windows.user", "admin",
            "windows.password", "secret", "virtualbox.natnetwork", "true"));

    /**
     * Runs {@link LocalPlatformProbe} in a fresh JVM in the folder, with the folder on PATH, as a
     * user whose VBoxManage stands there would.
     */
    private static String probe(File dir, String version) throws Exception {
        // Launches the same java binary and classpath as this test, so the probe class and its
        // dependencies load in the child.
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), LocalPlatformProbe.class.getName()).directory(dir);
        // Putting the folder first on PATH lets a VBoxManage placed in it take precedence in a
        // PATH lookup.
        builder.environment().put("PATH", dir.getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        builder.environment().put("FENTATRA_VBOX_VERSION", version);
        // Only stdout is kept, and it is read to the end before waitFor so the child never blocks
        // on a full pipe.
        Process process = builder.redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String output = new String(process.getInputStream().readAllBytes()).trim();
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    @Test
    void virtualBoxIsDetectedFromItsVersion(@TempDir File dir) throws Exception {
        // This first call runs before any VBoxManage is copied in, so nothing is found: health is
        // NOT_INSTALLED and the version null, yet the factory still builds a VirtualBoxPlatform
        // with the probe's JSON layout.
        assertEquals("NOT_INSTALLED|null|NOT_INSTALLED -> Install the latest version from https://www.virtualbox.org|VirtualBoxPlatform|JSON",
                probe(dir, "7.0.14r161095"));
        Files.copy(new File("stubs/virtualbox/VBoxManage").toPath(), new File(dir, "VBoxManage").toPath());
        // With the VBoxManage present, 7.0.14r161095 gives OK and a version of only its major and
        // minor numbers, 7.0.
        assertEquals("OK|7.0|7.0.14r161095|VirtualBoxPlatform|JSON", probe(dir, "7.0.14r161095"));
        assertEquals("OUTDATED|4.3|4.3.40 (OUTDATED) -> Update to the latest version from https://www.virtualbox.org|VirtualBoxPlatform|JSON",
                probe(dir, "4.3.40"));
        assertEquals("BROKEN|null|BROKEN -> Execute VBoxManage -v for details|VirtualBoxPlatform|JSON", probe(dir, "garbage"));
    }

    @Test
    void hyperVNeedsWindows() {
        assertEquals(LocalPlatformHealth.UNSUPPORTED_OS, HyperVInstallation.get().getHealth());
        assertEquals("UNSUPPORTED_OS", HyperVInstallation.get().getInfo());
    }

    @Test
    void theFactoryChoosesAndKeepsThePlatform() {
        LocalPlatformFactory hyperV = new LocalPlatformFactory(new File("."), null, null, new Console(), PlatformTypeConfig.HYPERV);
        HyperVPlatform platform = assertInstanceOf(HyperVPlatform.class, hyperV.getLocalPlatform(CONFIG));
        assertEquals(LogsLayout.TEXT, platform.logsLayout);
        // A second call, even with an empty config, returns the same instance, so only the first
        // config shapes the platform.
        assertSame(platform, hyperV.getLocalPlatform(new FentatraConfig(Map.of())));

        // Neither VirtualBox nor Hyper-V is healthy here: AUTO falls back to VirtualBox
        LocalPlatformFactory auto = new LocalPlatformFactory(new File("."), null, null, new Console(), PlatformTypeConfig.AUTO);
        LocalPlatform<?> fallback = auto.getLocalPlatform(CONFIG);
        assertInstanceOf(VirtualBoxPlatform.class, fallback);
        assertSame(fallback, auto.getLocalPlatform(CONFIG));
    }
}
