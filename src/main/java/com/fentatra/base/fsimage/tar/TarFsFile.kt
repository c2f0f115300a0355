/*
 * Represents one file of a filesystem image held in tar form, and converts between tar entry
 * fields and the image's own path, mode and type. The companion maps permission bits and paths in
 * both directions. The tar writer in this package uses toTarMode, while the entry constructor uses
 * fromTarPath, entryType and fromTarMode to build a file from a parsed entry. The init block
 * applies to every constructor: device types must carry device numbers, symbolic links must carry
 * a destination, and only regular files may hold data.
 */
package com.fentatra.base.fsimage.tar

import com.fentatra.base.fsimage.FsFile
import com.fentatra.base.fsimage.FsFileMode
import com.fentatra.base.fsimage.FsFileType
import com.fentatra.base.fsimage.FsPath
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import java.io.ByteArrayInputStream
import java.io.InputStream

class TarFsFile(
    override val path: FsPath,
    override val type: FsFileType,
    override val mode: FsFileMode,
    override val size: Long,
    override val destination: String?,
    override val major: Byte?,
    override val minor: Byte?,
    private val dataBytes: ByteArray?
) : FsFile {
    init {
        // Device types need both a major and a minor number; other types may pass either, both or
        // neither.
        require(type !in listOf(FsFileType.BLOCK_DEVICE, FsFileType.CHARACTER_DEVICE) || major != null && minor != null) {
            "Only device files must have major and minor number"
        }
        require(type != FsFileType.SYMBOLIC_LINK || destination != null) {
            "Only symbolic links must have a destination"
        }
        // This reads data, which wraps dataBytes, so the check passes whenever a non-regular file
        // is given null bytes.
        require(type == FsFileType.REGULAR_FILE || data == null) {
            "Only regular files may have data"
        }
    }

    companion object {
        private const val RUSR = 256
        private const val WUSR = 128
        private const val XUSR = 64
        private const val RGRP = 32
        private const val WGRP = 16
        private const val XGRP = 8
        private const val ROTH = 4
        private const val WOTH = 2
        private const val XOTH = 1

        /**
         * Only the nine permission flags are written. suid, sgid and svtx are never read here.
         */
        internal fun toTarMode(mode: FsFileMode): Int {
            // Each set flag adds its bit. For example, rusr, wusr, rgrp and roth give 256+128+32+4
            // = 420, which is octal 0644.
            var tarMode = 0
            if (mode.rusr) tarMode = tarMode or RUSR
            if (mode.wusr) tarMode = tarMode or WUSR
            if (mode.xusr) tarMode = tarMode or XUSR
            if (mode.rgrp) tarMode = tarMode or RGRP
            if (mode.wgrp) tarMode = tarMode or WGRP
            if (mode.xgrp) tarMode = tarMode or XGRP
            if (mode.roth) tarMode = tarMode or ROTH
            if (mode.woth) tarMode = tarMode or WOTH
            if (mode.xoth) tarMode = tarMode or XOTH
            return tarMode
        }

        /**
         * Bits above RUSR are ignored and suid, sgid and svtx always come back false, so only the
         * nine permission bits round-trip.
         */
        internal fun fromTarMode(tarMode: Int): FsFileMode {
            // For example, 493 (octal 0755) is 256+128+64+32+8+4+1, which sets rusr, wusr, xusr,
            // rgrp, xgrp, roth and xoth and leaves wgrp and woth false.
            return FsFileMode(
                suid = false,
                sgid = false,
                svtx = false,
                rusr = tarMode and RUSR == RUSR,
                wusr = tarMode and WUSR == WUSR,
                xusr = tarMode and XUSR == XUSR,
                rgrp = tarMode and RGRP == RGRP,
                wgrp = tarMode and WGRP == WGRP,
                xgrp = tarMode and XGRP == XGRP,
                roth = tarMode and ROTH == ROTH,
                woth = tarMode and WOTH == WOTH,
                xoth = tarMode and XOTH == XOTH
            )
        }

        /**
         * Maps tar names to absolute paths. "./usr/bin/" loses "./" and the trailing slash to give
         * "/usr/bin". A bare "./" yields "/".
         */
        internal fun fromTarPath(tarPath: String): FsPath {
            // Strip a leading ./
            var pathString = if (tarPath.startsWith("./")) tarPath.substring(2) else tarPath
            // The root directory
            if (pathString == "/") {
                return FsPath("/")
            }
            // Remove the possible trailing slash
            pathString = if (pathString.endsWith("/")) pathString.substring(0, pathString.length - 1) else pathString
            return FsPath("/$pathString")
        }

        /**
         * The first true test wins, so the device, FIFO and link checks run before isDirectory and
         * isFile. An entry that matches none of them throws.
         */
        private fun entryType(tarEntry: TarArchiveEntry): FsFileType {
            return when {
                tarEntry.isBlockDevice -> FsFileType.BLOCK_DEVICE
                tarEntry.isCharacterDevice -> FsFileType.CHARACTER_DEVICE
                tarEntry.isFIFO -> FsFileType.FIFO
                tarEntry.isSymbolicLink -> FsFileType.SYMBOLIC_LINK
                tarEntry.isDirectory -> FsFileType.DIRECTORY
                tarEntry.isFile -> FsFileType.REGULAR_FILE
                else -> throw IllegalArgumentException("Unknown tar entry type")
            }
        }
    }

    /**
     * Builds a file from a parsed entry. The link name is passed through unchanged for every type.
     * Data is kept only for regular files and dropped otherwise, so the init check cannot fail on
     * it. Device numbers are narrowed with toByte, so a major of 259 becomes 3.
     */
    constructor(tarEntry: TarArchiveEntry, data: ByteArray?) : this(
        fromTarPath(tarEntry.name),
        entryType(tarEntry),
        fromTarMode(tarEntry.mode),
        tarEntry.size,
        tarEntry.linkName,
        if (tarEntry.isCharacterDevice || tarEntry.isBlockDevice) tarEntry.devMajor.toByte() else null,
        if (tarEntry.isCharacterDevice || tarEntry.isBlockDevice) tarEntry.devMinor.toByte() else null,
        if (entryType(tarEntry) == FsFileType.REGULAR_FILE) data else null
    )

    /**
     * Each access wraps the same bytes in a new stream, so the content can be read more than once.
     * Without bytes the result is null.
     */
    override val data: InputStream? get() {
        return dataBytes?.let { ByteArrayInputStream(it) }
    }
}
