/*
 * Checks BootableDiskImageBuilder end to end by building a disk from a random ramdisk and opening
 * the result with a FAT file system reader. checkDisk serves both build paths. It reads files out
 * of the FAT root, then compares raw bytes of the image with the syslinux boot sector resource and
 * with the LDLINUX.SYS copy at the sector the image points to. Separate tests cover a broken
 * ramdisk stream, disk size rounding and the checksum.
 */
package com.fentatra.base.bootable

import com.fentatra.base.exception.FentatraBugException
import de.waldheinz.fs.fat.FatFileSystem
import de.waldheinz.fs.fat.FatLfnDirectory
import de.waldheinz.fs.util.FileDisk
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import kotlin.random.Random

class BootableDiskImageBuilderTest {

    /**
     * Walks every segment but the last as a folder, then reads the last as a file, at its full
     * length, into a fresh array.
     */
    private fun read(dir: FatLfnDirectory, path: String): ByteArray {
        val names = path.split("/")
        var current = dir
        for (name in names.dropLast(1)) current = current.getEntry(name).directory
        val file = current.getEntry(names.last()).file
        return ByteArray(file.length.toInt()).also { file.read(0, ByteBuffer.wrap(it)) }
    }

    /**
     * Reads two bytes as an unsigned little-endian number: bytes 0x34, 0x12 give 0x1234.
     */
    private fun u16(bytes: ByteArray, offset: Int) = (bytes[offset].toInt() and 0xff) or ((bytes[offset + 1].toInt() and 0xff) shl 8)

    /**
     * Checks the files of the disk and the boot sector's pointers into LDLINUX.SYS.
     */
    private fun checkDisk(image: ByteArray, file: File, linuxArgs: String, initrd: ByteArray) {
        val disk = FileDisk(file, true)
        try {
            val root = FatFileSystem.read(disk, true).root
            assertTrue(read(root, "SYSLINUX.CFG").decodeToString().contains("APPEND initrd=/initrd.gz $linuxArgs"))
            assertArrayEquals(initrd, read(root, "initrd.gz"))
            for (path in listOf("SYSLINUX.TXT", "EFI/BOOT/BOOTX64.EFI", "EFI/BOOT/LICENSE", "boot/grub/menu.lst")) {
                assertTrue(read(root, path).isNotEmpty(), path)
            }
            val ldlinux = read(root, "LDLINUX.SYS")
            assertEquals(BootableDiskImageBuilder.LDLINUX_BYTES.size, ldlinux.size)
            // The written LDLINUX.SYS keeps the bundled length, yet its checksum must come out 0.
            assertEquals(0, BootableDiskImageBuilder.calculateChecksum(ldlinux))

            assertEquals(0x58, image[1].toInt())
            val bs = javaClass.classLoader.getResourceAsStream("syslinux/bs.bin")!!.readBytes()
            assertArrayEquals(bs, image.copyOfRange(0x5a, 0x5a + bs.size))
            // The 16-bit value at 0x11a is taken as the first sector of LDLINUX.SYS, since the
            // next line finds the file's bytes at that sector times 512.
            val startSector = u16(image, 0x11a)
            assertArrayEquals(ldlinux, image.copyOfRange(startSector * 512, startSector * 512 + ldlinux.size))
            val base = startSector * 512
            // Inside that copy, three 16-bit fields must hold absolute sector numbers: the sector
            // right after the start, and the 62nd and 63rd after it.
            assertEquals(startSector + 1, u16(image, base + 0x1e2))
            assertEquals(startSector + 62, u16(image, base + 0x3760))
            assertEquals(startSector + 63, u16(image, base + 0x3768))
        } finally {
            // Closed in finally so that a failed assertion still releases the image file.
            disk.close()
        }
    }

    @Test
    fun `build returns a bootable disk image`(@TempDir dir: File) {
        // Seeded random data, so each run builds the same 100 KiB ramdisk.
        val initrd = Random(1).nextBytes(100 * 1024)
        val builder = BootableDiskImageBuilder("console=ttyS0 quiet")
        val image = builder.build(ByteArrayInputStream(initrd), initrd.size.toLong())
        assertEquals(builder.diskSize, image.size.toLong())
        checkDisk(image, File(dir, "disk.img").apply { writeBytes(image) }, "console=ttyS0 quiet", initrd)
    }

    @Test
    fun `build writes the disk image to a file of the disk size`(@TempDir dir: File) {
        // A ramdisk of just over 3 MiB, not a whole number of sectors, tests a larger disk through
        // the overload that writes a file.
        val initrd = Random(2).nextBytes(3 * 1024 * 1024 + 7)
        val builder = BootableDiskImageBuilder("root=/dev/ram0 loglevel=3")
        val file = File(dir, "disk.img")
        builder.build(file, ByteArrayInputStream(initrd), initrd.size.toLong())
        assertEquals(builder.diskSize, file.length())
        checkDisk(file.readBytes(), file, "root=/dev/ram0 loglevel=3", initrd)
    }

    @Test
    fun `a failing ramdisk stream ends in the builder's error, closed`() {
        var closed = false
        val failing = object : InputStream() {
            override fun read(): Int = throw IOException("broken")
            // Both read overloads fail, so the error comes whichever one the builder calls; close
            // records that the builder still closes the stream.
            override fun read(b: ByteArray, off: Int, len: Int): Int = throw IOException("broken")
            override fun close() { closed = true }
        }
        val error = assertThrows(FentatraBugException::class.java) { BootableDiskImageBuilder("quiet").build(failing, 10) }
        assertEquals("Unable to fuse disk image", error.message)
        assertTrue(closed)
    }

    @Test
    fun `disk size rounds up to whole MiB plus two`() {
        // 5000000 bytes is about 4.8 MiB, which rounds up to 5, and adding 2 gives 7 MiB =
        // 7340032; exactly 1 MiB gives 3 MiB, and one byte more gives 4.
        assertEquals(7340032L, BootableDiskImageBuilder.computeVirtualDiskSizeInBytes(5000000))
        assertEquals(3L * 1024 * 1024, BootableDiskImageBuilder.computeVirtualDiskSizeInBytes(1048576))
        assertEquals(4L * 1024 * 1024, BootableDiskImageBuilder.computeVirtualDiskSizeInBytes(1048577))
    }

    @Test
    fun `checksum subtracts every little-endian word from the magic`() {
        val bytes = ByteArray(31744 + 4)
        // An all-zero buffer leaves the starting value unchanged.
        assertEquals(0x3eb202fe, BootableDiskImageBuilder.calculateChecksum(bytes))
        bytes[4] = 1
        // Byte 9 is the high byte of its little-endian word and is worth 256; byte 4 adds 1.
        bytes[9] = 1
        // Words past 31744 bytes are not counted
        bytes[31744] = 5
        assertEquals(0x3eb202fe - 1 - 256, BootableDiskImageBuilder.calculateChecksum(bytes))
    }
}
