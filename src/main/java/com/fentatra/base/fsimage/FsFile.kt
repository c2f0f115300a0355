package com.fentatra.base.fsimage

import java.io.InputStream

/**
 * A file, directory, link, device, FIFO or socket of a [FsImage].
 */
interface FsFile {
    val path: FsPath
    val type: FsFileType
    val mode: FsFileMode
    val size: Long

    /**
     * The target of a symbolic link, null for other types.
     */
    val destination: String?

    /**
     * The device numbers of a block or character device, null for other types.
     */
    val major: Byte?
    val minor: Byte?

    /**
     * The contents of a regular file, or null where the image keeps none.
     */
    val data: InputStream?
}
