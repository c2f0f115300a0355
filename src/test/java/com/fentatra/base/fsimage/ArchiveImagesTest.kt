/*
 * Tests the cpio and tar image writers, the tar reader, and the FsPath and tar conversion helpers.
 * fill puts the same tree, holding every file type, into any image. Each written archive is then
 * read back both with commons-compress and with the GNU cpio and tar tools run as child processes,
 * so the format is checked by readers written elsewhere. A tar built by GNU tar from a real folder
 * is the input for the reader tests, and copyTo chains that reader into the cpio writer. The other
 * tests pin how stream lengths, paths and modes are handled.
 */
package com.fentatra.base.fsimage

import com.fentatra.base.fsimage.cpio.WriteOnlyCpioFsImage
import com.fentatra.base.fsimage.tar.ReadOnlyTarFsImage
import com.fentatra.base.fsimage.tar.TarFsFile
import com.fentatra.base.fsimage.tar.WriteOnlyTarFsImage
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.random.Random

class ArchiveImagesTest {
    /**
     * 5000 random bytes with a fixed seed, shared by fill and by the checks that compare file
     * contents.
     */
    private val data = Random(1).nextBytes(5000)

    /**
     * Builds /etc/sub/data.bin with mode RW, an empty file at the default mode, a link to the data
     * file, device 1:3, a FIFO and a socket, so that each file type passes through the writer.
     */
    private fun <F : FsFile> fill(image: FsImage<F>) {
        val sub = image.createDirectory(image.createDirectory(image.rootDirectory, "etc"), "sub")
        image.createRegularFile(sub, "data.bin", data, FsFileMode.RW)
        image.createRegularFile(image.rootDirectory, "empty", ByteArray(0))
        image.createSymbolicLink(image.rootDirectory, "link", "/etc/sub/data.bin")
        image.createCharacterDevice(image.rootDirectory, "null", 1, 3)
        image.createFifo(image.rootDirectory, "fifo")
        image.createSocket(image.rootDirectory, "sock")
    }

    /**
     * Error output is merged into the output so that a non-zero exit status fails with everything
     * the tool printed.
     */
    private fun run(vararg command: String, input: File? = null): String {
        val builder = ProcessBuilder(*command).redirectErrorStream(true)
        if (input != null) builder.redirectInput(input)
        val process = builder.start()
        val output = process.inputStream.readBytes().decodeToString()
        assertEquals(0, process.waitFor(), output)
        return output
    }

    @Test
    fun `cpio image is read back by commons-compress and GNU cpio`(@TempDir dir: File) {
        val out = ByteArrayOutputStream()
        WriteOnlyCpioFsImage(out).use { fill(it) }

        val entries = mutableMapOf<String, String>()
        CpioArchiveInputStream(ByteArrayInputStream(out.toByteArray())).use { cpio ->
            while (true) {
                // nextCPIOEntry gives null after the last entry, which ends the loop.
                val entry = cpio.nextCPIOEntry ?: break
                val content = cpio.readBytes()
                if (entry.name == "etc/sub/data.bin") assertArrayEquals(data, content)
                // Each entry is summed up as its octal mode, size and device numbers, plus the
                // target read from the entry data when it is a link.
                entries[entry.name] = "%o %d %d/%d %s".format(entry.mode, entry.size, entry.remoteDeviceMaj,
                    entry.remoteDeviceMin, if (entry.isSymbolicLink) content.decodeToString() else "")
            }
        }
        // The octal modes join the standard Unix type bits with the permissions. 40555 is a folder
        // readable and searchable by all, 100666 a regular file with RW, and 100444 the empty file
        // at its read-only default. The link's size of 17 is the length of its target.
        assertEquals(mapOf(
            "etc" to "40555 0 0/0 ", "etc/sub" to "40555 0 0/0 ", "etc/sub/data.bin" to "100666 5000 0/0 ",
            "empty" to "100444 0 0/0 ", "link" to "120444 17 0/0 /etc/sub/data.bin", "null" to "20666 0 1/3 ",
            "fifo" to "10666 0 0/0 ", "sock" to "140666 0 0/0 "), entries)

        val image = File(dir, "image.cpio").apply { writeBytes(out.toByteArray()) }
        // cpio -itv lists the archive it reads from standard input.
        val listing = run("cpio", "-itv", input = image)
        assertTrue(listing.contains(Regex("""crw-rw-rw- .* 1,\s+3 .* null""")), listing)
        assertTrue(listing.contains(Regex("""lr--r--r-- .* link -> /etc/sub/data.bin""")), listing)
        // Goes through sh for the cd and the input redirect; only etc/sub/data.bin is extracted
        // and then compared.
        run("sh", "-c", "cd '$dir' && cpio -id --quiet < image.cpio etc/sub/data.bin")
        assertArrayEquals(data, File(dir, "etc/sub/data.bin").readBytes())
    }

    @Test
    fun `tar image holds the files with their types, modes and data`(@TempDir dir: File) {
        val out = ByteArrayOutputStream()
        WriteOnlyTarFsImage(out).use { fill(it) }
        val image = File(dir, "image.tar").apply { writeBytes(out.toByteArray()) }
        val listing = run("tar", "-tvf", image.path)
        assertTrue(listing.contains(Regex("""-rw-rw-rw- .* 5000 .* etc/sub/data.bin""")), listing)
        // GNU tar prints device numbers as "1,3", where cpio pads them as "1,  3".
        assertTrue(listing.contains(Regex("""crw-rw-rw- .* 1,3 .* null""")), listing)

        TarArchiveInputStream(ByteArrayInputStream(out.toByteArray())).use { tar ->
            while (true) {
                val entry = tar.nextEntry ?: break
                // The data must be read while the stream stands at that entry; the link entry is
                // checked only for its target.
                if (entry.name == "etc/sub/data.bin") assertArrayEquals(data, tar.readBytes())
                if (entry.name == "link") assertEquals("/etc/sub/data.bin", entry.linkName)
            }
        }
    }

    /**
     * Builds src/d holding a.txt, sub/b.txt and a relative link ln to a.txt, and packs it with -C
     * so that names start at d.
     */
    private fun gnuTar(dir: File): ReadOnlyTarFsImage {
        val src = File(dir, "src/d/sub").apply { mkdirs() }
        File(src, "b.txt").writeText("world")
        File(src.parentFile, "a.txt").writeText("hello")
        run("ln", "-s", "a.txt", File(src.parentFile, "ln").path)
        run("tar", "-C", File(dir, "src").path, "-cf", File(dir, "gnu.tar").path, "d")
        return ReadOnlyTarFsImage(File(dir, "gnu.tar").readBytes())
    }

    @Test
    fun `tar made by GNU tar is read`(@TempDir dir: File) {
        val tar = gnuTar(dir)
        // Paths come back absolute even though the tar names are relative.
        val all = tar.listAllFiles().map { it.path.absolutePath }
        assertEquals(setOf("/d", "/d/a.txt", "/d/ln", "/d/sub", "/d/sub/b.txt"), all.toSet())
        // Parents come before their children, with /d first.
        assertTrue(all.indexOf("/d/sub") < all.indexOf("/d/sub/b.txt") && all.indexOf("/d") == 0)
        // listDirectory gives only direct children, so sub/b.txt is not among them.
        assertEquals(setOf("a.txt", "ln", "sub"), tar.listDirectory(tar.getFile(FsPath("/d"))).map { it.path.name }.toSet())
        assertEquals("world", tar.getFile(FsPath("/d/sub/b.txt")).data!!.readBytes().decodeToString())
        // The two-argument getFile looks a name up under a parent; the link keeps the relative
        // target as stored.
        assertEquals("a.txt", tar.getFile(tar.getFile(FsPath("/d")), "ln").destination)
        assertNull(tar.getFile(FsPath("/d/ln")).data)
        // A missing path throws rather than returning null.
        assertThrows(IllegalArgumentException::class.java) { tar.getFile(FsPath("/d/missing")) }
    }

    @Test
    fun `copyTo copies every file at the root and under a prefix`(@TempDir dir: File) {
        val tar = gnuTar(dir)
        val out = ByteArrayOutputStream()
        WriteOnlyCpioFsImage(out).use { cpio ->
            tar.copyTo(cpio)
            cpio.createDirectory(cpio.rootDirectory, "opt")
            tar.copyTo(cpio, FsPath("/opt"))
        }
        val names = mutableListOf<String>()
        CpioArchiveInputStream(ByteArrayInputStream(out.toByteArray())).use { cpio ->
            while (true) {
                val entry = cpio.nextCPIOEntry ?: break
                names.add(entry.name)
                if (entry.name.endsWith("b.txt")) assertEquals("world", cpio.readBytes().decodeToString())
            }
        }
        // Each batch is sorted before comparing, since only parent-before-child order is pinned,
        // by the line after next.
        assertEquals(listOf("d", "d/a.txt", "d/ln", "d/sub", "d/sub/b.txt"), names.subList(0, 5).sorted())
        assertEquals(listOf("opt", "opt/d", "opt/d/a.txt", "opt/d/ln", "opt/d/sub", "opt/d/sub/b.txt"), names.subList(5, 11).sorted())
        assertTrue(names.indexOf("opt/d/sub") < names.indexOf("opt/d/sub/b.txt"))
    }

    @Test
    fun `a stream longer than the declared size is cut at it`() {
        val cpioOut = ByteArrayOutputStream()
        // A declared size of 3 with six bytes available gives an entry 3 bytes long that holds
        // "abc".
        WriteOnlyCpioFsImage(cpioOut).use { it.createRegularFile(it.rootDirectory, "f", 3, ByteArrayInputStream("abcdef".toByteArray()), FsFileMode.R) }
        CpioArchiveInputStream(ByteArrayInputStream(cpioOut.toByteArray())).use { cpio ->
            assertEquals(3, cpio.nextCPIOEntry.size)
            assertEquals("abc", cpio.readBytes().decodeToString())
        }
        val tarOut = ByteArrayOutputStream()
        WriteOnlyTarFsImage(tarOut).use { it.createRegularFile(it.rootDirectory, "f", 3, ByteArrayInputStream("abcdef".toByteArray()), FsFileMode.R) }
        TarArchiveInputStream(ByteArrayInputStream(tarOut.toByteArray())).use { tar ->
            assertEquals(3, tar.nextEntry.size)
            assertEquals("abc", tar.readBytes().decodeToString())
        }
    }

    @Test
    fun `a stream shorter than the declared size fails`() {
        // Four bytes cannot fill a declared ten, so both writers throw IOException.
        val cpio = WriteOnlyCpioFsImage(ByteArrayOutputStream())
        assertThrows(IOException::class.java) {
            cpio.createRegularFile(cpio.rootDirectory, "short", 10, ByteArrayInputStream(ByteArray(4)), FsFileMode.R)
        }
        val tar = WriteOnlyTarFsImage(ByteArrayOutputStream())
        assertThrows(IOException::class.java) {
            tar.createRegularFile(tar.rootDirectory, "short", 10, ByteArrayInputStream(ByteArray(4)), FsFileMode.R)
        }
    }

    @Test
    fun `FsPath parents, children and rejected forms`() {
        assertEquals(FsPath.ROOT, FsPath.ROOT.parent)
        assertEquals(FsPath.ROOT, FsPath("/etc").parent)
        assertEquals(FsPath("/etc"), FsPath("/etc/hosts").parent)
        assertEquals(FsPath("/etc"), FsPath.ROOT.getChild("etc"))
        // An absolute child path is appended under the prefix, and ROOT as the child gives back
        // the prefix itself.
        assertEquals(FsPath("/opt/etc/hosts"), FsPath("/opt").getChild(FsPath("/etc/hosts")))
        assertEquals(FsPath("/opt"), FsPath("/opt").getChild(FsPath.ROOT))
        // Rejected forms: a relative path, a trailing slash, an empty segment and the empty
        // string.
        for (bad in listOf("etc", "/etc/", "/a//b", "")) {
            assertThrows(IllegalArgumentException::class.java) { FsPath(bad) }
        }
    }

    @Test
    fun `tar paths and modes convert both ways`() {
        // A leading "./" and a trailing "/" are dropped, and "./" alone becomes ROOT; toTarPath
        // drops the leading "/" again.
        assertEquals(FsPath("/usr/bin"), TarFsFile.fromTarPath("./usr/bin/"))
        assertEquals(FsPath("/etc"), TarFsFile.fromTarPath("etc"))
        assertEquals(FsPath.ROOT, TarFsFile.fromTarPath("./"))
        assertEquals("etc/hosts", WriteOnlyTarFsImage.toTarPath(FsPath("/etc/hosts")))
        // 0x16D is octal 555 and 0x1B6 octal 666; 0xF24 is octal 7444, read-only for all plus the
        // three highest mode bits.
        assertEquals(0x16D, TarFsFile.toTarMode(FsFileMode.RX))
        assertEquals(FsFileMode.RW, TarFsFile.fromTarMode(0x1B6))
        // The set-id and sticky bits do not survive
        assertEquals(FsFileMode.R, TarFsFile.fromTarMode(0xF24))
    }
}
