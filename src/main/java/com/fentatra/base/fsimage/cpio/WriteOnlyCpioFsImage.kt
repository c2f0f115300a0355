/*
 * Writes a filesystem tree as a newc-format CPIO archive, streaming each entry to the given
 * OutputStream as soon as it is created. Every create call goes through createFile, which writes
 * the header, copies exactly size bytes of content, closes the entry and records a CpioFsFile in
 * an in-memory map. Lookups and listings read only that map and a root that is never written. Each
 * create takes its parent as a CpioFsFile from rootDirectory or an earlier create, so parents
 * precede children, and close must come last.
 */
package com.fentatra.base.fsimage.cpio

import com.fentatra.base.fsimage.FsFileMode
import com.fentatra.base.fsimage.FsFileType
import com.fentatra.base.fsimage.FsImage
import com.fentatra.base.fsimage.FsPath
import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry
import org.apache.commons.compress.archivers.cpio.CpioArchiveOutputStream
import org.apache.commons.compress.archivers.cpio.CpioConstants
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream
import java.time.Instant

class WriteOnlyCpioFsImage(outputStream: OutputStream, private val createTime: Instant = Instant.now())
    : FsImage<CpioFsFile>, AutoCloseable {

    /**
     * FORMAT_NEW selects the newc header, which every entry built in createFile also uses; all
     * writes share this one stream, so entries are written strictly one after another.
     */
    private val cpio = CpioArchiveOutputStream(outputStream, CpioConstants.FORMAT_NEW)
    /**
     * Keyed by absolute path; the root is not stored here and is answered separately by getFile.
     */
    private val files = mutableMapOf<FsPath, CpioFsFile>()

    /**
     * A new object on every read, with read and execute permission and size 0; it is never added
     * to the archive or to files.
     */
    override val rootDirectory get() =
            CpioFsFile(FsPath("/"), FsFileType.DIRECTORY, FsFileMode.RX, 0, null, null, null)

    /**
     * Any path other than the root that was not created through this instance throws instead of
     * returning null.
     */
    override fun getFile(path: FsPath) = if (path == FsPath.ROOT) rootDirectory else files[path] ?: throw IllegalArgumentException("Unknown file: $path")

    override fun getFile(directory: CpioFsFile, name: String): CpioFsFile {
        if (directory.type == FsFileType.DIRECTORY) {
            return getFile(directory.path.getChild(name))
        }
        throw IllegalArgumentException("${directory.path} is not a directory")
    }

    override fun listDirectory(directory: CpioFsFile): List<CpioFsFile> {
        if (directory.type == FsFileType.DIRECTORY) {
            // Linear scan over every created file keeping those whose parent equals the
            // directory's path; results follow the map's insertion order.
            return files.filter { it.key.parent == directory.path }.values.toList()
        }
        throw IllegalArgumentException("${directory.path} is not a directory")
    }

    override fun createRegularFile(directory: CpioFsFile, name: String, size: Long, data: InputStream, mode: FsFileMode): CpioFsFile {
        // Negative sizes are rejected before anything is written to the archive.
        require(size >= 0)
        return createFile(directory, name, FsFileType.REGULAR_FILE, mode, size, data)
    }

    override fun createDirectory(directory: CpioFsFile, name: String, mode: FsFileMode) =
            createFile(directory, name, FsFileType.DIRECTORY, mode)

    override fun createSymbolicLink(directory: CpioFsFile, name: String, destination: String, mode: FsFileMode): CpioFsFile {
        // Blank destinations fail here, before any entry is written.
        require(!destination.isBlank())
        // Size counts UTF-8 bytes, not characters: a destination of "a/é" has 3 characters but 4
        // bytes, and those bytes become the entry's content.
        val destinationBytes = destination.toByteArray(Charsets.UTF_8)
        val size = destinationBytes.size.toLong()
        return createFile(directory, name, FsFileType.SYMBOLIC_LINK, mode, size, ByteArrayInputStream(destinationBytes), destination)
    }

    override fun createBlockDevice(directory: CpioFsFile, name: String, major: Byte, minor: Byte, mode: FsFileMode) =
            createFile(directory, name, FsFileType.BLOCK_DEVICE, mode, major = major, minor = minor)

    override fun createCharacterDevice(directory: CpioFsFile, name: String, major: Byte, minor: Byte, mode: FsFileMode) =
            createFile(directory, name, FsFileType.CHARACTER_DEVICE, mode, major = major, minor = minor)

    override fun createFifo(directory: CpioFsFile, name: String, mode: FsFileMode) =
            createFile(directory, name, FsFileType.FIFO, mode)

    override fun createSocket(directory: CpioFsFile, name: String, mode: FsFileMode) =
            createFile(directory, name, FsFileType.SOCKET, mode)

    /**
     * Closing finishes the archive with its trailer and closes the stream given to the
     * constructor.
     */
    override fun close() = cpio.close()

    private fun createFile(directory: CpioFsFile, name: String, type: FsFileType, mode: FsFileMode,
                           size: Long = 0, data: InputStream? = null, destination: String? = null,
                           major: Byte? = null, minor: Byte? = null): CpioFsFile {
        if (directory.type != FsFileType.DIRECTORY) {
            throw IllegalArgumentException("${directory.path} is not a directory")
        }
        val path = directory.path.getChild(name)
        // The archive name comes from toCpioPath, so /etc/passwd is stored as etc/passwd.
        val entry = CpioArchiveEntry(CpioConstants.FORMAT_NEW, toCpioPath(path))
        entry.mode = toCpioMode(type, mode)
        entry.size = size
        // Every entry gets the same timestamp, the image's createTime in whole seconds.
        entry.time = createTime.epochSecond
        if (major != null) {
            // Device numbers go into the entry's rdev fields, where newc records the device a node
            // refers to.
            entry.setRemoteDeviceMaj(major.toLong())
        }
        if (minor != null) {
            entry.setRemoteDeviceMin(minor.toLong())
        }
        // putArchiveEntry, the content writes and closeArchiveEntry must run in this order, and
        // the next entry can begin only after this one is closed.
        cpio.putArchiveEntry(entry)

        if (data != null) {
            // The CPIO format requires to specify the length of a file before writing its data. That is why we can't
            // just copy data from an InputStream to the CPIO one, but instead we have to ensure the stream is actually
            // reading it exactly according to its 'size' argument.
            var consumed: Long = 0
            val copyBuffer = ByteArray(4096)
            var read = 0
            // With size 0 the loop still makes one 0-byte read, which returns 0, and then stops
            // because consumed is not below size.
            do {
                // A 10000-byte stream with size 10000 is copied as reads of 4096, 4096 and 1808
                // bytes, when each read fills the buffer. No read goes past size.
                read = data.read(copyBuffer, 0, minOf(copyBuffer.size.toLong(), size - consumed).toInt())
                // A result of -1 means the stream ended early; the loop then stops with consumed
                // below size.
                if (read >= 0) {
                    cpio.write(copyBuffer, 0, read)
                    consumed += read
                }
            } while (read >= 0 && consumed < size)
        }

        // Commons Compress checks here that the bytes written match entry.size and throws
        // IOException otherwise, so a stream shorter than size fails at this point.
        cpio.closeArchiveEntry()

        val file = CpioFsFile(path, type, mode, size, destination, major, minor)
        // Creating the same path twice replaces the map entry, while the archive keeps both
        // entries.
        files[path] = file
        return file
    }

    private fun toCpioMode(type: FsFileType, mode: FsFileMode): Long {
        // Type bits come from the CpioConstants masks; the nine permission flags below are ORed in
        // as octal 0400 down to 0001.
        var cpioMode = when (type) {
            FsFileType.REGULAR_FILE -> CpioConstants.C_ISREG
            FsFileType.DIRECTORY -> CpioConstants.C_ISDIR
            FsFileType.SYMBOLIC_LINK -> CpioConstants.C_ISLNK
            FsFileType.BLOCK_DEVICE -> CpioConstants.C_ISBLK
            FsFileType.CHARACTER_DEVICE -> CpioConstants.C_ISCHR
            FsFileType.SOCKET -> CpioConstants.C_ISSOCK
            FsFileType.FIFO -> CpioConstants.C_ISFIFO
        }
        if (mode.rusr) {
            cpioMode = cpioMode or 0x100
        }
        if (mode.wusr) {
            cpioMode = cpioMode or 0x80
        }
        if (mode.xusr) {
            cpioMode = cpioMode or 0x40
        }
        if (mode.rgrp) {
            cpioMode = cpioMode or 0x20
        }
        if (mode.wgrp) {
            cpioMode = cpioMode or 0x10
        }
        if (mode.xgrp) {
            cpioMode = cpioMode or 0x8
        }
        if (mode.roth) {
            cpioMode = cpioMode or 0x4
        }
        if (mode.woth) {
            cpioMode = cpioMode or 0x2
        }
        if (mode.xoth) {
            cpioMode = cpioMode or 0x1
        }
        // A regular file with rusr, wusr, rgrp and roth gives 0100000 or 0400 or 0200 or 040 or
        // 04, which is octal 100644.
        return cpioMode.toLong()
    }

    companion object {

        // Entry names in the archive are relative, so the leading slash is dropped
        internal fun toCpioPath(path: FsPath) = path.absolutePath.substring(1)
    }
}
