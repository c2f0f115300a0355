/*
 * Wraps an ext2 inode number and names the root directory and lost+found inodes.
 */
package com.fentatra.base.fsimage.ext2

/**
 * Number identifying INode.
 */
@JvmInline
value class Ext2FsInodeNumber(val value: UInt) {
    companion object {
        val ROOT_DIRECTORY = Ext2FsInodeNumber(2u)
        val LOST_FOUND_DIRECTORY = Ext2FsInodeNumber(RESERVED_INODE_COUNT + 1u)
    }
}
