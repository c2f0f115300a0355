/*
 * Reads and updates one 32-byte ext2 block group descriptor held in a UByteBuffer, and builds
 * fresh descriptor bytes through the companion create. The bitmap and inode table block numbers
 * are read once when the object is constructed and kept in fields. The three counters are re-read
 * from the buffer on every access. Because of this, the consume methods write straight back into
 * the buffer, and later reads see the new values.
 */
package com.fentatra.base.fsimage.ext2

/**
 * EXT2 Block Group Descriptor
 */
public class Ext2FsBlockGroupDescriptor(private val buffer: UByteBuffer) {
    public companion object {
        /**
         * Each descriptor takes exactly 32 bytes, so the table finds group 3's descriptor at byte
         * 96.
         */
        public const val BLOCK_GROUP_DESCRIPTOR_SIZE = 32

        /**
         * The three 4-byte block numbers sit at offsets 0, 4 and 8, then three 2-byte counters at
         * 12, 14 and 16; bytes 18 to 31 are never written here.
         */
        private const val OFFSET_BLOCK_BITMAP = 0
        private const val OFFSET_INODE_BITMAP = 4
        private const val OFFSET_INODE_TABLE = 8
        private const val OFFSET_FREE_BLOCK_COUNT = 12
        private const val OFFSET_FREE_INODE_COUNT = 14
        private const val OFFSET_USED_DIR_COUNT = 16

        /**
         * Returns a standalone 32-byte array rather than a wrapper, so the caller must copy it
         * into the table buffer.
         */
        public fun create(
            blockBitmapBlockNum: Ext2FsBlockNumber,
            inodeBitmapBlockNum: Ext2FsBlockNumber,
            inodeTableBlockNum: Ext2FsBlockNumber,
            freeBlockCount: UShort,
            freeInodeCount: UShort,
            usedDirCount: UShort
        ): UByteArray {
            val buffer = SimpleUByteBuffer(BLOCK_GROUP_DESCRIPTOR_SIZE.toUInt())

            buffer.putUInt(OFFSET_BLOCK_BITMAP.toUInt(), blockBitmapBlockNum.value)
            buffer.putUInt(OFFSET_INODE_BITMAP.toUInt(), inodeBitmapBlockNum.value)
            buffer.putUInt(OFFSET_INODE_TABLE.toUInt(), inodeTableBlockNum.value)
            buffer.putUShort(OFFSET_FREE_BLOCK_COUNT.toUInt(), freeBlockCount)
            buffer.putUShort(OFFSET_FREE_INODE_COUNT.toUInt(), freeInodeCount)
            buffer.putUShort(OFFSET_USED_DIR_COUNT.toUInt(), usedDirCount)

            return buffer.toUByteArray()
        }
    }

    public val blockBitmapBlockNum: Ext2FsBlockNumber
    public val inodeBitmapBlockNum: Ext2FsBlockNumber
    public val inodeTableBlockNum: Ext2FsBlockNumber
    /**
     * These are getters, not stored values, so each read reflects the latest putUShort made by the
     * consume methods.
     */
    public val freeBlockCount: UShort
        get() = buffer.getUShort(OFFSET_FREE_BLOCK_COUNT.toUInt())
    private val freeInodeCount: UShort
        get() = buffer.getUShort(OFFSET_FREE_INODE_COUNT.toUInt())
    private val usedDirCount: UShort
        get() = buffer.getUShort(OFFSET_USED_DIR_COUNT.toUInt())

    init {
        // Rejects any buffer that is not exactly 32 bytes before reading at fixed offsets.
        require(buffer.size == BLOCK_GROUP_DESCRIPTOR_SIZE.toUInt())

        blockBitmapBlockNum = Ext2FsBlockNumber(buffer.getUInt(OFFSET_BLOCK_BITMAP.toUInt()))
        inodeBitmapBlockNum = Ext2FsBlockNumber(buffer.getUInt(OFFSET_INODE_BITMAP.toUInt()))
        inodeTableBlockNum = Ext2FsBlockNumber(buffer.getUInt(OFFSET_INODE_TABLE.toUInt()))
    }

    public fun consumeBlocks(count: UInt) {
        require(count > 0U)
        // The counter is compared as a UInt: with 10 free, a count of 3 writes 7, while a count of
        // 11 fails here instead of wrapping.
        require(freeBlockCount >= count)

        buffer.putUShort(OFFSET_FREE_BLOCK_COUNT.toUInt(), (freeBlockCount - count).toUShort())
    }

    public fun consumeInode() {
        require(freeInodeCount >= 1U)

        buffer.putUShort(OFFSET_FREE_INODE_COUNT.toUInt(), (freeInodeCount - 1U).toUShort())
    }

    public fun consumeDir() {
        // Stops the increment from wrapping 65535 around to 0.
        require(usedDirCount < UShort.MAX_VALUE)

        buffer.putUShort(OFFSET_USED_DIR_COUNT.toUInt(), (usedDirCount + 1U).toUShort())
    }
}
