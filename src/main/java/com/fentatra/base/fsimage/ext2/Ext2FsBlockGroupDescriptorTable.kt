/*
 * Holds the whole block group descriptor table in one buffer sized from the superblock, with one
 * 32-byte slot per block group. addBlockGroupDescriptor works out a group's metadata block
 * positions and free counts from the superblock and writes the serialized descriptor into that
 * group's slot. getBlockGroupDescriptor wraps the slot returned by getView for the same offset.
 */
package com.fentatra.base.fsimage.ext2

/**
 * Ext2 block group descriptor table
 */
class Ext2FsBlockGroupDescriptorTable(private val buffer: UByteBuffer, private val superBlock: Ext2FsSuperBlock) {

    init {
        // validate size of block group descriptor table
        require(buffer.size == superBlock.blockSize * superBlock.blockGroupDescriptorTableBlockCount)
    }

    public fun addBlockGroupDescriptor(blockGroupNum: UInt,
                                       usedBlockCount: UInt,
                                       usedInodeCount: UInt,
                                       usedDirCount: UInt) {
        // Group numbers are 0-based, so the last valid one is blockGroupCount minus 1.
        require(blockGroupNum < superBlock.blockGroupCount)

        val startBlockNum = superBlock.getStartBlockNumForBlockGroup(blockGroupNum)

        // The block bitmap sits one block past the group start plus the descriptor table blocks,
        // and the inode bitmap and inode table follow it. For example, start 8193 with 1 table
        // block gives 8195, 8196 and 8197.
        val blockBitmapBlockNum = Ext2FsBlockNumber(
            startBlockNum.value +
                    1U +
                    superBlock.blockGroupDescriptorTableBlockCount)
        val inodeBitmapBlockNum = Ext2FsBlockNumber(blockBitmapBlockNum.value + 1U)
        val inodeTableBlockNum = Ext2FsBlockNumber(inodeBitmapBlockNum.value + 1U)
        val blockCount = superBlock.getBlockCountForBlockGroup(blockGroupNum)
        // Free counts are totals minus used: 8192 blocks with 300 used gives 7892. Each count is
        // then stored through toUShort.
        val freeBlockCount = blockCount - usedBlockCount
        val inodeCount = superBlock.inodeCountPerBlockGroup
        val freeInodeCount = inodeCount - usedInodeCount

        // The slot offset is the group number times 32.
        buffer.putUByteArray(blockGroupNum * Ext2FsBlockGroupDescriptor.BLOCK_GROUP_DESCRIPTOR_SIZE.toUInt(),
            Ext2FsBlockGroupDescriptor.create(
                blockBitmapBlockNum,
                inodeBitmapBlockNum,
                inodeTableBlockNum,
                freeBlockCount.toUShort(),
                freeInodeCount.toUShort(),
                usedDirCount.toUShort()))
    }

    /**
     * Get descriptor for a block group.
     *
     * @param blockGroupNum 0-based block group number
     * @returns descriptor for a block group
     */
    public fun getBlockGroupDescriptor(blockGroupNum: UInt): Ext2FsBlockGroupDescriptor {
        require(blockGroupNum < superBlock.blockGroupCount)

        return Ext2FsBlockGroupDescriptor(buffer.getView(blockGroupNum * Ext2FsBlockGroupDescriptor.BLOCK_GROUP_DESCRIPTOR_SIZE.toUInt(),
            Ext2FsBlockGroupDescriptor.BLOCK_GROUP_DESCRIPTOR_SIZE.toUInt()))
    }
}
