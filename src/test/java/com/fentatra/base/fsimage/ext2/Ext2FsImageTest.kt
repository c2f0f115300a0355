/*
 * Tests the ext2 image code by copying tar file sets into images sized with
 * computeIdealExt2FsImageGeometry and checking them with e2fsck and debugfs, and by reading and
 * extending images made by mke2fs. createImage is the shared path. It takes the geometry from the
 * file list, allocates a buffer of exactly that many blocks, creates an empty image in it, copies
 * the tar in and writes the buffer to a file for the tools. The buffer is kept in a field so that
 * a later test can show that a failed allocation left it unchanged. Other tests pin the geometry
 * sum, the block counts in inodes and the composite buffer view.
 */
package com.fentatra.base.fsimage.ext2

import com.fentatra.base.fsimage.FsFileMode
import com.fentatra.base.fsimage.FsFileType
import com.fentatra.base.fsimage.FsPath
import com.fentatra.base.fsimage.tar.ReadOnlyTarFsImage
import com.fentatra.base.fsimage.tar.WriteOnlyTarFsImage
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import kotlin.random.Random

class Ext2FsImageTest {
    /**
     * A 12-character prefix plus 68 characters make an 80-byte target, too long to be held inside
     * the inode, unlike the 10-byte "/dir/f1024".
     */
    private val longTarget = "/dir/nested/" + "x".repeat(68)

    /**
     * Nested folders, files of 0 B, 1 KB, 100 KB and 300 KB (past the direct and the single indirect
     * blocks), a 10-byte and an 80-byte link, two devices and a FIFO.
     */
    private fun fileSet(): ReadOnlyTarFsImage {
        val out = ByteArrayOutputStream()
        WriteOnlyTarFsImage(out).use { tar ->
            val dir = tar.createDirectory(tar.rootDirectory, "dir")
            val nested = tar.createDirectory(dir, "nested")
            for (size in listOf(0, 1024, 100 * 1024, 300 * 1024)) {
                // Each file's data comes from Random seeded with its size, so the data can be
                // rebuilt for comparison; sizes 0 and 1024 go in dir, the larger two in nested.
                tar.createRegularFile(if (size > 1024) nested else dir, "f$size", Random(size).nextBytes(size), FsFileMode.RW)
            }
            tar.createSymbolicLink(tar.rootDirectory, "short", "/dir/f1024")
            tar.createSymbolicLink(tar.rootDirectory, "long", longTarget)
            tar.createBlockDevice(tar.rootDirectory, "sda", 8, 0)
            tar.createCharacterDevice(tar.rootDirectory, "null", 1, 3)
            tar.createFifo(dir, "fifo")
        }
        return ReadOnlyTarFsImage(out.toByteArray())
    }

    private lateinit var buffer: ByteBuffer

    private fun createImage(tar: ReadOnlyTarFsImage, dir: File): Pair<File, Ext2FsImage> {
        // For the file set below, this geometry leaves no free block, as a later test checks.
        val geometry = computeIdealExt2FsImageGeometry(tar.listAllFiles())
        // Block size times block count, e.g. 1024 × 30 in the one-file geometry test.
        buffer = ByteBuffer.allocate(geometry.blockSize * geometry.blockCount)
        val image = createExt2FsImage(buffer, geometry.inodeCount)
        tar.copyTo(image)
        // The file is a snapshot of the buffer after the copy, while the returned image keeps
        // writing into the buffer.
        return Pair(File(dir, "image.ext2").apply { writeBytes(buffer.array()) }, image)
    }

    private fun run(vararg command: String, expectedStatus: Int = 0): String {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        assertEquals(expectedStatus, process.waitFor(), output)
        return output
    }

    private fun debugfs(image: File, request: String) = run("debugfs", "-R", request, image.path)

    @Test
    fun `an image sized for a file set is filled and passes e2fsck`(@TempDir dir: File) {
        val (file, _) = createImage(fileSet(), dir)
        // -f forces a full check and -n answers no to every repair, so any problem gives a
        // non-zero status.
        run("e2fsck", "-fn", file.path)

        val root = debugfs(file, "ls -l /")
        // Octal modes: 120444 is a link, of length 10 or 80; 60666 is a block device and 20666 a
        // character device.
        for (line in listOf("40555 .* dir", "120444 .* 10 .* short", "120444 .* 80 .* long", "60666 .* sda", "20666 .* null")) {
            assertTrue(root.contains(Regex(line)), root)
        }
        assertTrue(debugfs(file, "ls -l /dir/nested").contains(Regex("100666 .* 307200 .* f307200")))
        debugfs(file, "dump /dir/nested/f307200 ${File(dir, "out").path}")
        // The same seed rebuilds the expected 300 KiB contents.
        assertArrayEquals(Random(300 * 1024).nextBytes(300 * 1024), File(dir, "out").readBytes())
        // The long link lists a data block at index 0, while the short one has its target kept in
        // the inode.
        assertTrue(debugfs(file, "stat /long").contains("(0):"))
        assertTrue(debugfs(file, "stat /short").contains("Fast link dest: \"/dir/f1024\""))
        assertTrue(debugfs(file, "stat /null").contains("Device major/minor number: 01:03"))
    }

    @Test
    fun `an image is read back with the same tree, data, links and devices`(@TempDir dir: File) {
        val tar = fileSet()
        val (file, _) = createImage(tar, dir)
        // Read back from the file's bytes rather than the live buffer, so only what was written
        // counts.
        val image = Ext2FsImage(ByteBuffer.wrap(file.readBytes()))

        val read = image.listAllFiles().associateBy { it.path }
        assertEquals(tar.listAllFiles().map { it.path }.toSet(), read.keys)
        for (expected in tar.listAllFiles()) {
            val actual = read.getValue(expected.path)
            assertEquals(expected.type, actual.type, expected.path.toString())
            if (expected.type == FsFileType.SYMBOLIC_LINK) assertEquals(expected.destination, actual.destination)
            assertEquals(expected.major, actual.major)
            assertEquals(expected.minor, actual.minor)
            if (expected.type == FsFileType.REGULAR_FILE) {
                assertArrayEquals(expected.data!!.readBytes(), actual.data!!.readBytes(), expected.path.toString())
            }
        }
        assertEquals(longTarget, image.getFile(FsPath("/long")).destination)
        // The FIFO, created without a mode, comes back with RW.
        assertEquals(FsFileMode.RW, image.getFile(image.getFile(FsPath("/dir")), "fifo").mode)
    }

    @Test
    fun `an image made by mke2fs is read`(@TempDir dir: File) {
        val src = File(dir, "src/a/b").apply { mkdirs() }
        File(src, "x.txt").writeText("hi")
        val big = Random(7).nextBytes(300000)
        File(dir, "src/big").writeBytes(big)
        run("ln", "-s", "a/b/x.txt", File(dir, "src/l").path)
        val file = File(dir, "mk.img")
        // Revision 0, 1 KiB blocks and 128-byte inodes, filled from src. The 300000-byte file
        // needs 293 blocks, more than the 12 direct and 256 single indirect ones, so the double
        // indirect path gets read.
        run("mke2fs", "-q", "-t", "ext2", "-r", "0", "-b", "1024", "-I", "128", "-d", File(dir, "src").path, file.path, "2M")

        val image = Ext2FsImage(ByteBuffer.wrap(file.readBytes()))
        assertEquals(setOf("/a", "/a/b", "/a/b/x.txt", "/big", "/l"), image.listAllFiles().map { it.path.absolutePath }.toSet())
        assertArrayEquals(big, image.getFile(FsPath("/big")).data!!.readBytes())
        assertEquals("hi", image.getFile(FsPath("/a/b/x.txt")).data!!.readBytes().decodeToString())
        assertEquals("a/b/x.txt", image.getFile(FsPath("/l")).destination)
    }

    @Test
    fun `files are added to an image made by mke2fs with sparse super block backups`(@TempDir dir: File) {
        val file = File(dir, "mk.img")
        // 20 MiB of 1 KiB blocks make three groups, of which only 0 and 1 hold a super block. The
        // entries written here carry no file type, so the image has none either.
        run("mke2fs", "-q", "-t", "ext2", "-b", "1024", "-I", "128", "-O", "^filetype", file.path, "20M")
        val buffer = ByteBuffer.wrap(file.readBytes())
        // The image writes into the wrapped buffer, whose array is then saved back to the file for
        // e2fsck and for the second read.
        val image = Ext2FsImage(buffer)
        image.createRegularFile(image.rootDirectory, "new", "hello")
        file.writeBytes(buffer.array())
        run("e2fsck", "-fn", file.path)
        assertEquals("hello", Ext2FsImage(ByteBuffer.wrap(file.readBytes())).getFile(FsPath("/new")).data!!.readBytes().decodeToString())
    }

    @Test
    fun `a large file, a large and an empty folder and a link of accents fill an image of two groups`(@TempDir dir: File) {
        val out = ByteArrayOutputStream()
        WriteOnlyTarFsImage(out).use { tar ->
            // Past 8192 blocks, so the image has two groups
            tar.createRegularFile(tar.rootDirectory, "big", ByteArray(9 * 1024 * 1024))
            val many = tar.createDirectory(tar.rootDirectory, "many")
            // Past the 12 direct blocks of a folder
            for (i in 0 until 700) tar.createRegularFile(many, "file-number-$i", ByteArray(0))
            tar.createDirectory(tar.rootDirectory, "empty")
            // Each é is two bytes in UTF-8, so the 80-byte target needs a block and its decoding
            // is checked as well.
            tar.createSymbolicLink(tar.rootDirectory, "accents", "é".repeat(40))
        }
        val (file, image) = createImage(ReadOnlyTarFsImage(out.toByteArray()), dir)
        run("e2fsck", "-fn", file.path)
        // The 700 files plus two more entries, the folder's own . and ..
        assertEquals(702, image.listDirectory(image.getFile(FsPath("/many"))).size)
        assertEquals("é".repeat(40), image.getFile(FsPath("/accents")).destination)
    }

    @Test
    fun `a write at the position of a composite view lands at its offset`() {
        val first = SimpleUByteBuffer(4u)
        val second = SimpleUByteBuffer(4u)
        // The view starts at byte 2 of the 8 and spans 4, so the write covers the last two bytes
        // of first and the first two of second.
        CompositeUByteBuffer(listOf(first, second)).getView(2u, 4u).putUByteArray(ubyteArrayOf(1u, 2u, 3u, 4u))
        assertEquals(listOf<UByte>(0u, 0u, 1u, 2u, 3u, 4u, 0u, 0u), (first.toUByteArray() + second.toUByteArray()).toList())
    }

    @Test
    fun `geometry adds data, pointer, directory and metadata blocks`() {
        val out = ByteArrayOutputStream()
        WriteOnlyTarFsImage(out).use { it.createRegularFile(it.rootDirectory, "f", ByteArray(20480)) }
        // 12 direct + 1 indirect + 8 data blocks, a block each for / and /lost+found, 2 inode
        // table blocks, the group's super block, descriptor table and two bitmaps, and block 0
        assertEquals(Ext2FsImageGeometry(1024, 30, 12), computeIdealExt2FsImageGeometry(ReadOnlyTarFsImage(out.toByteArray()).listAllFiles()))
    }

    @Test
    fun `indirect blocks and link storage are counted in the inodes`(@TempDir dir: File) {
        val (file, image) = createImage(fileSet(), dir)
        // 300 data blocks: 12 direct, 256 behind the indirect block, 32 behind the double
        // indirect one and its indirect block; counted in 512-byte sectors
        assertTrue(debugfs(file, "stat /dir/nested/f307200").contains("Blockcount: 606"))
        // 100 data blocks plus the single indirect block make 101, i.e. 202 sectors.
        assertTrue(debugfs(file, "stat /dir/nested/f102400").contains("Blockcount: 202"))
        // The 80-byte link takes one block, the 10-byte one none.
        assertTrue(debugfs(file, "stat /long").contains("Blockcount: 2"))
        assertTrue(debugfs(file, "stat /short").contains("Blockcount: 0"))
        // 11 reserved and lost+found, then the 11 files of the set; the rest is free
        assertEquals(image.superBlock.inodeCount - 22u, image.superBlock.freeInodeCount)
        // The ideal geometry for this file set leaves no free block.
        assertEquals(0u, image.superBlock.freeBlockCount)
    }

    @Test
    fun `filling past the room fails without touching the image`(@TempDir dir: File) {
        val (file, image) = createImage(fileSet(), dir)
        val before = file.readBytes()
        val error = assertThrows(IllegalArgumentException::class.java) {
            // 2048 bytes need 2 blocks, and the full image has none left.
            image.createRegularFile(image.rootDirectory, "extra", 2048, ByteArrayInputStream(ByteArray(2048)), FsFileMode.R)
        }
        assertEquals("Unable to allocate 2 block(s) as only 0 block(s) remain", error.message)
        // The buffer still equals the file written before the attempt, so nothing was allocated or
        // written.
        assertArrayEquals(before, buffer.array())
    }
}
