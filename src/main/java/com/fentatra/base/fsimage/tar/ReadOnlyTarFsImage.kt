/*
 * Loads a whole tar archive from memory into a read-only file tree. The constructor reads every
 * entry once and keeps each as a TarFsFile in a map keyed by its path. Lookups and directory
 * listings then query only that map, and every create method throws NotImplementedError.
 */
package com.fentatra.base.fsimage.tar

import com.fentatra.base.fsimage.FsFileMode
import com.fentatra.base.fsimage.FsFileType
import com.fentatra.base.fsimage.FsImage
import com.fentatra.base.fsimage.FsPath
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

class ReadOnlyTarFsImage(byteArray: ByteArray) : FsImage<TarFsFile> {

    /**
     * If two entries have the same path, the later one replaces the earlier one.
     */
    private val files = mutableMapOf<FsPath, TarFsFile>()

    init {
        // Entry names are decoded as UTF-8, and the stream is closed once all entries have been
        // read.
        TarArchiveInputStream(ByteArrayInputStream(byteArray),StandardCharsets.UTF_8.name()).use { tarStream ->
            var tarArchiveEntry = tarStream.nextTarEntry

            while(tarArchiveEntry != null) {
                // Contents are read only for regular files that are not symbolic links. readBytes
                // stops at the end of the current entry, and every other entry gets null data.
                val fsFile = TarFsFile(tarArchiveEntry, if (tarArchiveEntry.isFile && !tarArchiveEntry.isSymbolicLink) tarStream.readBytes() else null)
                files[fsFile.path] = fsFile
                tarArchiveEntry = tarStream.nextTarEntry
            }
        }
    }

    /**
     * The root is built anew on each access rather than taken from the map, so it exists even when
     * the archive has no root entry.
     */
    override val rootDirectory: TarFsFile get() = TarFsFile(FsPath("/"), FsFileType.DIRECTORY, FsFileMode.RX, 0, null, null, null, null)

    override fun getFile(path: FsPath): TarFsFile = files[path] ?: throw IllegalArgumentException("Unknown file: $path")

    override fun getFile(directory: TarFsFile, name: String): TarFsFile {
        require(directory.type == FsFileType.DIRECTORY) { "${directory.path} is not a directory" }
        return getFile(directory.path.getChild(name))
    }

    override fun listDirectory(directory: TarFsFile): List<TarFsFile> {
        require(directory.type == FsFileType.DIRECTORY) { "${directory.path} is not a directory" }
        // The filter scans every stored entry, so listing time grows with the archive size.
        // Excluding the directory's own path keeps a path whose parent equals itself out of its
        // own listing.
        return files.filter { (filePath, _) ->
            filePath != directory.path && filePath.parent == directory.path
        }.values.toList()
    }

    override fun createRegularFile(directory: TarFsFile, name: String, size: Long, data: InputStream, mode: FsFileMode): TarFsFile = throw NotImplementedError()

    override fun createDirectory(directory: TarFsFile, name: String, mode: FsFileMode): TarFsFile = throw NotImplementedError()

    override fun createSymbolicLink(directory: TarFsFile, name: String, destination: String, mode: FsFileMode): TarFsFile = throw NotImplementedError()

    override fun createBlockDevice(directory: TarFsFile, name: String, major: Byte, minor: Byte, mode: FsFileMode): TarFsFile = throw NotImplementedError()

    override fun createCharacterDevice(directory: TarFsFile, name: String, major: Byte, minor: Byte, mode: FsFileMode): TarFsFile = throw NotImplementedError()

    override fun createFifo(directory: TarFsFile, name: String, mode: FsFileMode): TarFsFile = throw NotImplementedError()

    override fun createSocket(directory: TarFsFile, name: String, mode: FsFileMode): TarFsFile = throw NotImplementedError()
}
