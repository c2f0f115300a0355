/*
 * Builds a Tomcat RAM disk from the WAR given as the first argument, writes it as initrd.gz beside
 * the output disk, then writes a bootable disk image holding it to the second argument or
 * disk.img. Components are fetched from an inventory server over HTTP and cached under
 * target/inventory.
 */
package com.fentatra.example;

import com.fentatra.base.bootable.BootableDiskImageBuilder;
import com.fentatra.generator.builder.certificate.CertificateManager;
import com.fentatra.generator.builder.ramdisk.jvm.tomcat.TomcatRamDiskBuilder;
import com.fentatra.generator.image.ImageSpecImpl;
import com.fentatra.generator.inventory.Inventory;
import com.fentatra.generator.inventory.RemoteInventory;
import com.fentatra.generator.payload.PayloadFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The README example: turns a WAR into initrd.gz, then into a bootable disk image. The components
 * come from the inventory server at 127.0.0.1, port FENTATRA_INVENTORY_PORT (8765 by default).
 */
public class WarToDisk {
    public static void main(String[] args) throws Exception {
        File war = new File(args[0]);
        File disk = new File(args.length > 1 ? args[1] : "disk.img");
        String port = System.getenv().getOrDefault("FENTATRA_INVENTORY_PORT", "8765");

        Inventory inventory = new Inventory(new RemoteInventory("http://127.0.0.1:" + port, null, false), null, false,
                new File("target/inventory"));
        ImageSpecImpl spec = new ImageSpecImpl(PayloadFactory.create(war, false), false,
                new ImageSpecImpl.Jvm("-Xss1m", null, null, false));
        byte[] initrd = new TomcatRamDiskBuilder(new CertificateManager(), inventory, spec, List.of()).build();
        // initrd.gz goes into the disk file's folder; getAbsoluteFile keeps getParentFile from
        // returning null for a bare name such as disk.img.
        Files.write(new File(disk.getAbsoluteFile().getParentFile(), "initrd.gz").toPath(), initrd);

        // console=ttyS0 is the Linux kernel parameter that sends the console to the first serial
        // port.
        BootableDiskImageBuilder builder = new BootableDiskImageBuilder("console=ttyS0");
        builder.build(disk, new ByteArrayInputStream(initrd), initrd.length);
        System.out.println("Wrote " + disk + " (" + builder.getDiskSize() + " bytes) with an initrd.gz of " + initrd.length + " bytes");
    }
}
