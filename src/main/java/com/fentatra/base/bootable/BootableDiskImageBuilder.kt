/*
 * Builds a bootable FAT16 disk image holding a SYSLINUX loader, a kernel, configuration files and
 * a caller-supplied ramdisk, returned either as a byte array or written to a file. Both build
 * variants size the disk with toDiskSize, format and fill it through createFileSystem, then run
 * patchSyslinux over the raw image bytes. The patch finds the ldlinux.sys copy by scanning sector
 * boundaries, writes its sector numbers into the boot code and the loader, and recomputes the
 * loader checksum. diskSize holds the size chosen by the latest build call, and both variants
 * close the ramdisk stream in a finally block.
 */
package com.fentatra.base.bootable

import com.fentatra.base.exception.FentatraBugException
import com.fentatra.base.util.IOUtils
import com.fentatra.base.util.Template
import de.waldheinz.fs.BlockDevice
import de.waldheinz.fs.fat.FatFile
import de.waldheinz.fs.fat.FatType
import de.waldheinz.fs.fat.SuperFloppyFormatter
import de.waldheinz.fs.util.FileDisk
import de.waldheinz.fs.util.RamDisk
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.Arrays

class BootableDiskImageBuilder(private val linuxArgs: String) {

    /**
     * Rendered once from the template with linuxArgs, so every build call on this builder writes
     * the same SYSLINUX.CFG content.
     */
    private val syslinuxCfgBytes: ByteArray

    /**
     * Assigned before any disk I/O in build, so it keeps the requested size even when that build
     * later fails.
     */
    var diskSize: Long = 0
        private set

    init {
        syslinuxCfgBytes = Template.process("syslinux/syslinux.cfg.template", linuxArgs).toByteArray()
    }

    /**
     * Builds the whole image in a RamDisk, copies it out into an array, closes the disk and
     * patches the copy, so the patched result exists only in the returned array; any IOException
     * is rethrown as FentatraBugException.
     */
    fun build(ramDisk: InputStream, ramDiskSize: Long): ByteArray {
        return try {
            diskSize = toDiskSize(syslinuxCfgBytes.size.toLong(), ramDiskSize)

            val virtualDisk = RamDisk(diskSize.toInt())

            createFileSystem(virtualDisk, syslinuxCfgBytes, ramDisk)

            val bytes = ByteArray(virtualDisk.size.toInt())
            virtualDisk.read(0, ByteBuffer.wrap(bytes))
            virtualDisk.close()

            patchSyslinux(bytes)

            bytes
        } catch (e: IOException) {
            throw FentatraBugException("Unable to fuse disk image", e)
        } finally {
            IOUtils.close(ramDisk)
        }
    }

    /**
     * The FileDisk is closed first so the file system reaches the file, then the file is reopened
     * raw to patch its start in place.
     */
    fun build(output: File, ramDisk: InputStream, ramDiskSize: Long) {
        var file: RandomAccessFile? = null
        var virtualDisk: FileDisk? = null
        try {
            diskSize = toDiskSize(syslinuxCfgBytes.size.toLong(), ramDiskSize)

            virtualDisk = FileDisk.create(output, diskSize)

            createFileSystem(virtualDisk, syslinuxCfgBytes, ramDisk)

            // sync to file
            virtualDisk.close()

            file = RandomAccessFile(output, "rw")

            // 5 * 1024 * 1024 = 5,242,880 bytes; findLdlinux scans only this buffer, so
            // ldlinux.sys must start inside it or the build throws.
            val patchedAreaLength = 5 * 1024 * 1024
            val bytes = ByteArray(patchedAreaLength)
            file.read(bytes)
            patchSyslinux(bytes)

            // Rewinds because the read above moved the file pointer past the patched area.
            file.seek(0)
            file.write(bytes)

        } catch (e: IOException) {
            throw FentatraBugException("Unable to fuse disk image", e)
        } finally {
            // The disk is still open only when the build failed before it was closed.
            if (virtualDisk != null && !virtualDisk.isClosed) {
                virtualDisk.close()
            }
            IOUtils.close(file)
            IOUtils.close(ramDisk)
        }
    }

    /**
     * Adds LDLINUX.SYS, SYSLINUX.CFG and SYSLINUX.TXT at the root, the kernel and its license
     * under EFI/BOOT, menu.lst under boot/grub, and initrd.gz from the stream; closing the file
     * system at the end writes it out to the device.
     */
    private fun createFileSystem(virtualDisk: BlockDevice, syslinuxCfgBytes: ByteArray, ramDisk: InputStream) {
        val fileSystem = SuperFloppyFormatter.get(virtualDisk)
                .setFatType(FatType.FAT16).setOemName("SYSLINUX")
                .setVolumeLabel("FENTATRA").format()

        val root = fileSystem.root

        val ldlinux = root.addFile("LDLINUX.SYS")
        ldlinux.file.write(0, ByteBuffer.wrap(LDLINUX_BYTES))

        val syslinuxCfg = root.addFile("SYSLINUX.CFG")
        syslinuxCfg.file.write(0, ByteBuffer.wrap(syslinuxCfgBytes))

        val syslinuxTxt = root.addFile("SYSLINUX.TXT")
        syslinuxTxt.file.write(0, ByteBuffer.wrap(SYSLINUX_TXT_BYTES))

        val bootx64Dir = root.addDirectory("EFI").directory.addDirectory("BOOT").directory

        val bootx64 = bootx64Dir.addFile(BOOTX64_EFI)
        bootx64.file.write(0, ByteBuffer.wrap(KERNEL_BYTES))

        val bootx64License = bootx64Dir.addFile("LICENSE")
        bootx64License.file.write(0, ByteBuffer.wrap(KERNEL_LICENSE_BYTES))

        val menuDir = root.addDirectory("boot").directory.addDirectory("grub").directory

        val menuLst = menuDir.addFile("menu.lst")
        menuLst.file.write(0, ByteBuffer.wrap(MENU_LST_BYTES))

        val initrd = root.addFile(INITRD_GZ)
        val out = initrd.file
        // The stream stays open here; each build variant closes it in its finally block.
        copyNoClose(ramDisk, out)

        fileSystem.close()
    }

    private fun patchSyslinux(bytes: ByteArray) {
        // switch jmp IPL to us
        bytes[1] = 0x58.toByte()

        // replace BS
        System.arraycopy(BS_BYTES, 0, bytes, 0x5a, BS_BYTES.size)

        // Offset where ldlinux.sys was found
        val programBase = findLdlinux(bytes)
        // For example, a match at byte 35,328 gives 35,328 / 512 = sector 69.
        val startSector = programBase / SECTOR_SIZE

        // set ldlinux starting sector
        bytes[0x11a] = (startSector and 0xff).toByte()
        // Stored as a 16-bit little-endian value, so sector 69 becomes 0x45 then 0x00; the same
        // layout is used for the other sector fields below.
        bytes[0x11b] = (startSector shr 8).toByte()

        // clear bootsec checksum
        bytes[programBase + CHECKSUM_OFFSET] = 0
        bytes[programBase + CHECKSUM_OFFSET + 1] = 0
        bytes[programBase + CHECKSUM_OFFSET + 2] = 0
        bytes[programBase + CHECKSUM_OFFSET + 3] = 0

        // point to the second sector of ldlinux.sys
        bytes[programBase + 0x1e2] = ((startSector + 1) and 0xff).toByte()
        bytes[programBase + 0x1e3] = ((startSector + 1) shr 8).toByte()

        // point to the sectors 63 / 64 of ldlinux.sys
        bytes[programBase + 0x3760] = ((startSector + 62) and 0xff).toByte()
        bytes[programBase + 0x3761] = ((startSector + 62) shr 8).toByte()
        bytes[programBase + 0x3768] = ((startSector + 63) and 0xff).toByte()
        bytes[programBase + 0x3769] = ((startSector + 63) shr 8).toByte()

        // set ldlinux.sys checksum
        val subBytes = bytes.copyOfRange(programBase, programBase + LDLINUX_BYTES.size)
        // The field was zeroed above, so the result is the magic minus the sum of all other
        // dwords; writing it back makes the dwords of the loader sum to the magic modulo 2^32.
        val checkSum = calculateChecksum(subBytes).toLong()
        bytes[programBase + CHECKSUM_OFFSET] = (checkSum and 0xff).toByte()
        bytes[programBase + CHECKSUM_OFFSET + 1] = (checkSum shr 8 and 0xff).toByte()
        bytes[programBase + CHECKSUM_OFFSET + 2] = (checkSum shr 16 and 0xff).toByte()
        bytes[programBase + CHECKSUM_OFFSET + 3] = (checkSum shr 24 and 0xff).toByte()
    }

    /**
     * The scan starts at byte 512, skipping the boot sector, and returns the first sector boundary
     * whose bytes match the head of ldlinux.sys.
     */
    private fun findLdlinux(image: ByteArray): Int {
        // Look for the first 28 bytes of ldlinux.sys at each sector boundary
        val ldlinuxHead = LDLINUX_BYTES.copyOf(28)
        for (i in SECTOR_SIZE..image.size - 1 step SECTOR_SIZE) {
            val heads = image.copyOfRange(i, i + ldlinuxHead.size)
            if (Arrays.equals(ldlinuxHead, heads)) {
                return i
            }
        }
        throw FentatraBugException("Unable to install boot loader")
    }

    /**
     * Adds up only the payload sizes; FAT tables and directories must fit in the margin added by
     * computeVirtualDiskSizeInBytes.
     */
    private fun toDiskSize(syslinuxCfgSize: Long, ramDiskSize: Long): Long {
        return computeVirtualDiskSizeInBytes(
                LDLINUX_BYTES.size + syslinuxCfgSize + SYSLINUX_TXT_BYTES.size +
                KERNEL_BYTES.size + KERNEL_LICENSE_BYTES.size + MENU_LST_BYTES.size +
                ramDiskSize)
    }

    companion object {
        private const val SECTOR_SIZE: Int = 512
        private const val LDLINUX_MAGIC: Int = 0x3eb202fe
        const val CHECKSUM_OFFSET = 0x28
        private val KERNEL_BYTES = IOUtils.copyToByteArray("linux/bzImage")
        private val KERNEL_LICENSE_BYTES = IOUtils.copyToByteArray("linux/LICENSE")
        private val BS_BYTES = IOUtils.copyToByteArray("syslinux/bs.bin")
        private val MENU_LST_BYTES = IOUtils.copyToByteArray("syslinux/menu.lst")
        private val SYSLINUX_TXT_BYTES = IOUtils.copyToByteArray("syslinux/syslinux.txt")
        internal val LDLINUX_BYTES = IOUtils.copyToByteArray("syslinux/ldlinux.sys")

        const val INITRD_GZ = "initrd.gz"
        const val BOOTX64_EFI = "BOOTX64.EFI"

        /**
         * Writes each chunk at the running byte offset using a 4 MiB buffer, flushes the FAT file
         * without closing the stream, and returns the number of bytes copied.
         */
        private fun copyNoClose(input: InputStream, out: FatFile): Int {
            var byteCount = 0
            val buffer = ByteArray(4096 * 1024)
            var read = input.read(buffer)
            while (read != -1) {
                out.write(byteCount.toLong(), ByteBuffer.wrap(buffer, 0, read))
                byteCount += read
                read = input.read(buffer)
            }
            out.flush()
            return byteCount
        }

        /**
         * Subtracts 7,936 little-endian dwords (31,744 bytes) from the magic; Int arithmetic
         * wraps, so the result is modulo 2^32, and the input must hold at least 31,744 bytes.
         */
        internal fun calculateChecksum(ldlinuxPatchedBytes: ByteArray): Int {
            var checkSum: Int = LDLINUX_MAGIC
            for (dwPtr in 0..31744 - 1 step 4) {
                val dword = (ldlinuxPatchedBytes[dwPtr].toUByte().toUInt()
                        or (ldlinuxPatchedBytes[dwPtr + 1].toUByte().toUInt() shl 8)
                        or (ldlinuxPatchedBytes[dwPtr + 2].toUByte().toUInt() shl 16)
                        or (ldlinuxPatchedBytes[dwPtr + 3].toUByte().toUInt() shl 24))
                checkSum -= dword.toInt()
            }
            return checkSum
        }

        internal fun computeVirtualDiskSizeInBytes(stagingDirSizeInBytes: Long): Long {
            // 1.048576e6 equals 1024 * 1024, so this is the size in MiB as a fraction.
            val stagingDirSizeInMB = stagingDirSizeInBytes / 1.048576e6

            // Add 2 extra MB on top of the rounded-up size.
            val virtualDiskSizeInMB = Math.ceil(stagingDirSizeInMB).toLong() + 2

            // For example, 10,000,000 bytes is about 9.54 MiB, rounds up to 10, plus 2 gives 12,
            // returning 12,582,912 bytes.
            return virtualDiskSizeInMB * 1024 * 1024
        }
    }
}
