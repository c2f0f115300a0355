/*
 * Streams a filesystem image straight into a tar archive. Each create call appends one entry,
 * copying regular-file content from the given stream, and records the file's metadata in an
 * in-memory map keyed by path. Lookups and directory listings read only that map, plus a synthetic
 * root that is neither stored nor written. Entries appear in the archive in call order, and close
 * must be called last to finish the archive. Recorded files keep no content, so reading data from
 * them yields null.
 */
package com.fentatra.base.fsimage.tar

import com.fentatra.base.fsimage.FsFileMode
import com.fentatra.base.fsimage.FsFileType
import com.fentatra.base.fsimage.FsImage
import com.fentatra.base.fsimage.FsPath
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.slf4j.LoggerFactory
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Date

/**
 * Write-only {@link FsImage} that writes each created file as an entry to a tar stream.
 * Created files are only tracked in memory; creating a file at an existing path replaces the previous one.
 */
class WriteOnlyTarFsImage(outputStream: OutputStream, private val createTime: Instant = Instant.now()) :
    FsImage<TarFsFile>, AutoCloseable {
    companion object {
        private val LOGGER = LoggerFactory.getLogger(WriteOnlyTarFsImage::class.java)
        /**
         * Drops the leading slash, so "/usr/bin" becomes the relative tar name "usr/bin".
         */
        internal fun toTarPath(path: FsPath): String {
            return path.absolutePath.substring(1)
        }
    }

    /**
     * Entry names are encoded as UTF-8.
     */
    private val tar = TarArchiveOutputStream(outputStream, StandardCharsets.UTF_8.name())
    /**
     * Insertion-ordered map of created files. Re-creating a path overwrites the value but keeps
     * its first position, and the earlier tar entry stays in the archive.
     */
    private val files = mutableMapOf<FsPath, TarFsFile>()

    /**
     * Built anew on each access with read and execute mode. It is not in files, so listings never
     * return it and no entry is written for it.
     */
    override val rootDirectory: TarFsFile get() {
        return TarFsFile(
            FsPath.ROOT,
            FsFileType.DIRECTORY,
            FsFileMode.RX,
            0,
            null,
            null,
            null,
            null
        )
    }

    override fun getFile(path: FsPath): TarFsFile {
        // Root is answered separately because it is never put in the map. Any other path must have
        // been created here, or the call throws.
        return if (path == FsPath.ROOT) {
            rootDirectory
        } else {
            files[path] ?: throw IllegalArgumentException("Unknown file: $path")
        }
    }

    override fun getFile(directory: TarFsFile, name: String): TarFsFile {
        require(directory.type == FsFileType.DIRECTORY) { "${directory.path} is not a directory" }
        return getFile(directory.path.getChild(name))
    }

    override fun listDirectory(directory: TarFsFile): List<TarFsFile> {
        require(directory.type == FsFileType.DIRECTORY) { "${directory.path} is not a directory" }
        // Scans every recorded file and keeps those whose parent is this directory, so only direct
        // children are returned, in creation order.
        return files.filterKeys { it.parent == directory.path }.values.toList()
    }

    override fun createRegularFile(
        directory: TarFsFile,
        name: String,
        size: Long,
        data: InputStream,
        mode: FsFileMode
    ): TarFsFile {
        // Negative sizes are rejected. A size of 0 writes an empty entry.
        require(size >= 0)
        return createFile(directory, name, FsFileType.REGULAR_FILE, mode, size, data)
    }

    override fun createDirectory(directory: TarFsFile, name: String, mode: FsFileMode): TarFsFile {
        return createFile(directory, name, FsFileType.DIRECTORY, mode)
    }

    override fun createSymbolicLink(
        directory: TarFsFile,
        name: String,
        destination: String,
        mode: FsFileMode
    ): TarFsFile {
        // A blank destination is rejected before anything is written.
        require(destination.isNotBlank())
        return createFile(directory, name, FsFileType.SYMBOLIC_LINK, mode, destination = destination)
    }

    override fun createBlockDevice(
        directory: TarFsFile,
        name: String,
        major: Byte,
        minor: Byte,
        mode: FsFileMode
    ): TarFsFile {
        return createFile(directory, name, FsFileType.BLOCK_DEVICE, mode, major = major, minor = minor)
    }

    override fun createCharacterDevice(
        directory: TarFsFile,
        name: String,
        major: Byte,
        minor: Byte,
        mode: FsFileMode
    ): TarFsFile {
        return createFile(directory, name, FsFileType.CHARACTER_DEVICE, mode, major = major, minor = minor)
    }

    override fun createFifo(directory: TarFsFile, name: String, mode: FsFileMode): TarFsFile {
        return createFile(directory, name, FsFileType.FIFO, mode)
    }

    override fun createSocket(directory: TarFsFile, name: String, mode: FsFileMode): TarFsFile {
        return createFile(directory, name, FsFileType.SOCKET, mode)
    }

    /**
     * Finishes the archive and closes it, which also closes the stream passed to the constructor.
     */
    override fun close() {
        tar.close()
    }

    private fun createFile(
        directory: TarFsFile,
        name: String,
        type: FsFileType,
        mode: FsFileMode,
        size: Long = 0,
        data: InputStream? = null,
        destination: String? = null,
        major: Byte? = null,
        minor: Byte? = null
    ): TarFsFile {
        // Checked before the entry header goes out, so a non-directory parent leaves the archive
        // untouched.
        require(directory.type == FsFileType.DIRECTORY) { "${directory.path} is not a directory" }
        val path = directory.path.getChild(name)
        val tarPath = toTarPath(path)
        val entry = TarArchiveEntry(tarPath, when (type) {
            FsFileType.REGULAR_FILE -> TarConstants.LF_NORMAL
            FsFileType.DIRECTORY -> TarConstants.LF_DIR
            FsFileType.SYMBOLIC_LINK -> TarConstants.LF_SYMLINK
            FsFileType.BLOCK_DEVICE -> TarConstants.LF_BLK
            FsFileType.CHARACTER_DEVICE -> TarConstants.LF_CHR
            FsFileType.FIFO -> TarConstants.LF_FIFO
            // Tar has no socket type, so after the warning the entry is written with flag 0 and is
            // still recorded.
            FsFileType.SOCKET -> {
                LOGGER.warn("Ignoring $path as sockets aren't supported by tar")
                0
            }
        })
        // Only the nine permission bits reach the header.
        entry.mode = TarFsFile.toTarMode(mode)
        entry.size = size
        // Every entry gets the same timestamp, taken from createTime.
        entry.modTime = Date(createTime.toEpochMilli())
        if (destination != null) entry.linkName = destination
        major?.let { entry.devMajor = it.toInt() }
        minor?.let { entry.devMinor = it.toInt() }
        // Writes the header. Content writes must follow, and closeArchiveEntry must end the entry.
        // That call fails if fewer than size bytes were written, for example when data ends early.
        tar.putArchiveEntry(entry)
        if (data != null) {
            var written = 0L
            val buffer = ByteArray(4096)
            // The loop stops at end of stream or once size bytes are written. For a size of 10000,
            // reads of 4096, 4096 and 1808 bytes suffice, and no read goes past size. A read of 0
            // bytes just loops again.
            do {
                // The read length never exceeds the bytes still owed. With size 0 it is 0, the
                // read returns 0, and the loop ends at once.
                val read = data.read(buffer, 0, minOf(buffer.size.toLong(), size - written).toInt())
                if (read >= 0) {
                    tar.write(buffer, 0, read)
                    written += read
                }
            } while (read >= 0 && written < size)
        }
        tar.closeArchiveEntry()
        // The recorded file keeps no bytes, and a later create at the same path replaces it in the
        // map.
        val tarFsFile = TarFsFile(path, type, mode, size, destination, major, minor, null)
        files[path] = tarFsFile
        return tarFsFile
    }
}
