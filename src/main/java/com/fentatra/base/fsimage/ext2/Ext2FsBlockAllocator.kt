/*
 * Reserves count blocks, returning their block numbers paired with a byte buffer.
 */
package com.fentatra.base.fsimage.ext2

interface Ext2FsBlockAllocator {
    fun allocateBlocks(count: UInt): Pair<List<Ext2FsBlockNumber>, UByteBuffer>
}
