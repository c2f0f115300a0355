/*
 * Presents one inode of an Ext2 image as an FsFile. Type, mode, size and device numbers are read
 * from the inode on each access, while the link target and file data come from the image and are
 * null for other file types.
 */
package com.fentatra.base.fsimage.ext2

import com.fentatra.base.fsimage.FsFile
import com.fentatra.base.fsimage.FsFileMode
import com.fentatra.base.fsimage.FsFileType
import com.fentatra.base.fsimage.FsPath
import java.io.InputStream

class Ext2FsFile(
    override val path: FsPath,
    private val ext2FsImage: Ext2FsImage,

    // TODO Remap inodeNum + inode if inode table of backing file system gets modified
    internal val inodeNum: Ext2FsInodeNumber,
    internal val inode: Ext2FsInode
) : FsFile {

    override val type: FsFileType get() = inode.mode.fileType
    override val mode: FsFileMode get() = inode.mode.fileMode

    override val size: Long get() = inode.size.toLong()

    override val destination: String? get() {
        return if (type == FsFileType.SYMBOLIC_LINK) ext2FsImage.getSymbolicLinkDestination(this) else null
    }

    /**
     * Null when the inode has no device number, and toByte keeps only its low eight bits.
     */
    override val major: Byte? get() = inode.major?.toByte()
    override val minor: Byte? get() = inode.minor?.toByte()

    override val data: InputStream? get() {
        return if (type == FsFileType.REGULAR_FILE) ext2FsImage.readRegularFile(this) else null
    }

}
