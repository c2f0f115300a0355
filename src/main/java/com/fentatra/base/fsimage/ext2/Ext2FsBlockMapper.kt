package com.fentatra.base.fsimage.ext2

/**
 * Maps logical filesystem block to a host file system file buffer.
 */
public interface Ext2FsBlockMapper {
    /**
     * Returns a buffer covering count consecutive blocks starting at startBlockNum.
     */
    public fun mapBlocks(startBlockNum: Ext2FsBlockNumber, count: UInt): UByteBuffer
}
