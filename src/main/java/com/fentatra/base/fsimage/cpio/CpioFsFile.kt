/*
 * Holds the metadata of one CPIO image entry: path, type, permissions, size, link target and
 * device numbers. No content is kept, so data is always null.
 */
package com.fentatra.base.fsimage.cpio

import com.fentatra.base.fsimage.FsFile
import com.fentatra.base.fsimage.FsFileMode
import com.fentatra.base.fsimage.FsFileType
import com.fentatra.base.fsimage.FsPath
import java.io.InputStream

class CpioFsFile(
    override val path: FsPath,
    override val type: FsFileType,
    override val mode: FsFileMode,
    override val size: Long,
    override val destination: String?,
    override val major: Byte?,
    override val minor: Byte?) : FsFile {

    override val data: InputStream?
        get() = null

    /**
     * Block and character devices need both device numbers and symbolic links need a destination,
     * otherwise construction throws IllegalArgumentException.
     */
    init {
        if (listOf(FsFileType.BLOCK_DEVICE, FsFileType.CHARACTER_DEVICE).contains(type)
                && (major == null || minor == null)) {
            throw IllegalArgumentException("Only device files must have major and minor number")
        } else if (type == FsFileType.SYMBOLIC_LINK && destination == null) {
            throw IllegalArgumentException("Only symbolic links must have a destination")
        }
    }
}
