/*
 * Addresses inodes in one buffer that holds the inode tables of all block groups back to back.
 * Each inode is a fixed-size slot found by its 1-based number. readInode wraps a slot in an
 * Ext2FsInode along with the block mapper and allocator, and writeInode stores raw bytes at a
 * slot.
 */
package com.fentatra.base.fsimage.ext2

class Ext2FsInodeTable(
    private val buffer: UByteBuffer,
    private val superBlock: Ext2FsSuperBlock,
    private val blockMapper: Ext2FsBlockMapper,
    private val blockAllocator: Ext2FsBlockAllocator,
) {
    /**
     * Construction throws IllegalArgumentException unless the buffer is exactly the combined size
     * of every group's inode table.
     */
    init {
        require(
            buffer.size == (
                superBlock.blockGroupCount *
                    superBlock.inodeTableBlockCountPerBlockGroup *
                    superBlock.blockSize
                )
        )
    }

    fun readInode(inodeNum: Ext2FsInodeNumber): Ext2FsInode {
        if (inodeNum.value > superBlock.inodeCount) throw IllegalArgumentException("Inode $inodeNum is beyond inode table capacity (${superBlock.inodeCount})")
        // Numbers start at 1, so with an inodeSize of 128, inode 2 starts at byte 128.
        val offset = (inodeNum.value - 1u) * superBlock.inodeSize
        val length = superBlock.inodeSize.toUInt()
        return Ext2FsInode(
            buffer = buffer.getView(offset, length),
            blockSize = superBlock.blockSize,
            blockMapper = blockMapper,
            blockAllocator = blockAllocator
        )
    }

    fun writeInode(inodeNum: Ext2FsInodeNumber, inode: UByteArray) {
        if (inodeNum.value > superBlock.inodeCount) throw IllegalArgumentException("Inode $inodeNum is beyond inode table capacity (${superBlock.inodeCount})")
        // Same slot arithmetic as readInode; the bytes are written starting at the slot's first
        // byte.
        val offset = (inodeNum.value - 1u) * superBlock.inodeSize
        buffer.putUByteArray(offset, inode)
    }
}
