package com.fentatra.base.fsimage.ext2

/**
 * The basic geometry of an Ext2 file system image.
 *
 * @property blockSize The number of bytes of data a block in the file system can hold.
 * @property blockCount The total number of blocks in the file system.
 * @property inodeCount The total number of inodes in the file system.
 */
data class Ext2FsImageGeometry(
    val blockSize: Int,
    val blockCount: Int,
    val inodeCount: Int
)
