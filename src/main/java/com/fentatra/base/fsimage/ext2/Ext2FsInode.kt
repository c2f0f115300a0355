/*
 * Reads and writes one 128-byte ext2 inode record held in a UByteBuffer: its mode, size, link
 * count, block count in sectors and block-pointer area. That area holds device numbers for device
 * files, the target of a short symbolic link, or twelve direct pointers followed by single, double
 * and triple indirect pointers. The companion's create builds a new record and fills its pointers
 * through a temporary instance's updateBlockNums. The blockNums getter walks the same pointer tree
 * back through blockMapper, and increaseBlockCount appends one block through blockAllocator. The
 * stored block count must match the tree, because the blockNums walk stops on it.
 */
package com.fentatra.base.fsimage.ext2

import com.fentatra.base.fsimage.FsFileMode
import com.fentatra.base.fsimage.FsFileType
import java.util.LinkedList

class Ext2FsInode internal constructor(
    private val buffer: UByteBuffer,
    private val blockSize: UInt,
    private val blockMapper: Ext2FsBlockMapper,
    private val blockAllocator: Ext2FsBlockAllocator
) {
    init {
        // Any buffer whose size is not exactly SIZE (128 bytes) makes the constructor throw
        // IllegalArgumentException.
        require(buffer.size.toUShort() == SIZE)
    }

    companion object {
        private const val OFFSET_MODE = 0x000u
        private const val OFFSET_SIZE = 0x004u

        private const val OFFSET_LINK_COUNT = 0x01Au
        private const val OFFSET_BLOCK_COUNT = 0x01Cu

        private const val OFFSET_BLOCKS = 0x028u
        /**
         * Twelve 4-byte direct pointers take offsets 0x028 to 0x057; the single, double and triple
         * indirect pointers follow at 0x058, 0x05C and 0x060.
         */
        private const val DIRECT_BLOCK_COUNT = 12u

        private const val SIZE: UShort = 0x080u
        /**
         * Symbolic link targets of at most this many bytes are stored in the block-pointer area
         * instead of in data blocks.
         */
        const val SYMBOLIC_LINK_INLINE_MAX_LENGTH = 59u

        /**
         * With 1024-byte blocks each block counts as 2 sectors, and with 4096-byte blocks as 8.
         */
        private const val SECTOR_SIZE = 512u

        /**
         * Returns the raw record bytes. blockNums must already be allocated data blocks, but
         * indirection blocks are allocated here through blockAllocator. Device types need non-null
         * deviceMajor and deviceMinor, and short symbolic links need inlineDestination, or the !!
         * operators throw NullPointerException.
         */
        fun create(
            blockMapper: Ext2FsBlockMapper,
            blockAllocator: Ext2FsBlockAllocator,
            blockSize: UInt,

            size: UInt,

            type: FsFileType,
            mode: FsFileMode,

            blockNums: List<Ext2FsBlockNumber>,

            linkCount: Short,

            inlineDestination: String?,

            deviceMajor: UByte?,
            deviceMinor: UByte?
        ): UByteArray {
            val inodeBuffer = SimpleUByteBuffer(SIZE.toUInt())

            // Mode
            inodeBuffer.putUShort(OFFSET_MODE, Ext2FsInodeMode.create(type, mode).mode)

            // Size
            inodeBuffer.putUInt(OFFSET_SIZE, size)

            // Link count
            inodeBuffer.putUShort(OFFSET_LINK_COUNT, linkCount.toUShort())

            var indirectionBlockCount = 0u

            when {
                // Major & Minor
                type == FsFileType.BLOCK_DEVICE || type == FsFileType.CHARACTER_DEVICE -> {
                    inodeBuffer.putUByte(OFFSET_BLOCKS, deviceMinor!!)
                    inodeBuffer.putUByte(OFFSET_BLOCKS + 1u, deviceMajor!!)
                }

                // Destination
                type == FsFileType.SYMBOLIC_LINK && size <= SYMBOLIC_LINK_INLINE_MAX_LENGTH -> {
                    // Whether the target is inline depends on size, not on the string, and the
                    // reader later decodes exactly size bytes as UTF-8. So size must equal the
                    // encoded length of inlineDestination.
                    inodeBuffer.putUByteArray(OFFSET_BLOCKS, inlineDestination!!.toByteArray().toUByteArray())
                }

                // Blocks
                type == FsFileType.REGULAR_FILE || type == FsFileType.DIRECTORY
                        || (type == FsFileType.SYMBOLIC_LINK && size > SYMBOLIC_LINK_INLINE_MAX_LENGTH) -> {
                    // The temporary instance wraps the buffer under construction, so
                    // updateBlockNums writes pointers straight into it. With existingBlockCount 0,
                    // filling starts at the first direct slot. Example: 14 data blocks of 1024
                    // bytes fill 12 direct slots plus one single-indirect block, so the stored
                    // count is (14 + 1) * 2 = 30 sectors.
                    indirectionBlockCount += Ext2FsInode(
                        inodeBuffer,
                        blockSize,
                        blockMapper,
                        blockAllocator
                    ).updateBlockNums(0u, blockNums)
                }
            }

            // Block count
            inodeBuffer.putUInt(
                OFFSET_BLOCK_COUNT,
                (blockNums.size.toUInt() + indirectionBlockCount) * (blockSize / SECTOR_SIZE)
            )

            return inodeBuffer.toUByteArray()
        }
    }

    /**
     * mode and size are read once at construction, while linkCount and blockCount read the buffer
     * on every access.
     */
    val mode = Ext2FsInodeMode(buffer.getUShort(OFFSET_MODE))

    private val type = mode.fileType

    val size = buffer.getUInt(OFFSET_SIZE)

    private val linkCount: UShort
        get() = buffer.getUShort(OFFSET_LINK_COUNT)

    // The on-disk block count is stored in 512-byte sectors
    private val blockCount: UInt
        get() = buffer.getUInt(OFFSET_BLOCK_COUNT) / (blockSize / SECTOR_SIZE)

    /**
     * The major number sits in the second byte of the block area and the minor in the first, the
     * same layout that create writes.
     */
    val major: UByte? =
        if (type == FsFileType.BLOCK_DEVICE || type == FsFileType.CHARACTER_DEVICE) {
            buffer.getUByte(OFFSET_BLOCKS + 1u)
        } else {
            null
        }

    val minor: UByte? =
        if (type == FsFileType.BLOCK_DEVICE || type == FsFileType.CHARACTER_DEVICE) {
            buffer.getUByte(OFFSET_BLOCKS)
        } else {
            null
        }

    val inlineDestination: String? = if (type == FsFileType.SYMBOLIC_LINK && size <= SYMBOLIC_LINK_INLINE_MAX_LENGTH) {
        buffer.getUByteArray(OFFSET_BLOCKS, size).toByteArray().toString(Charsets.UTF_8)
    } else {
        null
    }

    /**
     * The walk is rebuilt on every access. Example: with 1024-byte blocks and 30 stored sectors,
     * blockCount is 15. The direct slots give 12 blocks; then the single-indirect pointer counts
     * as 1 and its block yields 2 more, reaching 12 + 2 + 1 = 15.
     */
    val blockNums: List<Ext2FsBlockNumber>
        get() {
            val blocksList = ArrayList<Ext2FsBlockNumber>()
            // blockCount counts the indirection blocks too, so the walk counts those it visits.
            var indirectionBlockCount = 0u

            // The walk stops as soon as the list size plus the indirection blocks visited reaches
            // blockCount, even mid-block.
            fun blocksDone() = blocksList.size.toUInt() + indirectionBlockCount == blockCount

            fun addDirectBlocks(blockNumBuffer: UByteBuffer) {
                // The remaining() check keeps the loop inside the view, whether that is the
                // 48-byte direct area or one mapped block of pointers.
                while (!blocksDone() && blockNumBuffer.remaining() > 0u) {
                    blocksList.add(Ext2FsBlockNumber(blockNumBuffer.getUInt()))
                }
            }

            fun addIndirectBlocks(blockNumBuffer: UByteBuffer) {
                while (!blocksDone() && blockNumBuffer.remaining() > 0u) {
                    // The indirection block is counted before its entries are read, so blocksDone
                    // can stop the walk partway through its children.
                    indirectionBlockCount++
                    addDirectBlocks(blockMapper.mapBlocks(Ext2FsBlockNumber(blockNumBuffer.getUInt()), 1u))
                }
            }

            fun addDoubleIndirectBlocks(blockNumBuffer: UByteBuffer) {
                while (!blocksDone() && blockNumBuffer.remaining() > 0u) {
                    indirectionBlockCount++
                    addIndirectBlocks(blockMapper.mapBlocks(Ext2FsBlockNumber(blockNumBuffer.getUInt()), 1u))
                }
            }

            fun addTripleIndirectBlocks(blockNumBuffer: UByteBuffer) {
                while (!blocksDone() && blockNumBuffer.remaining() > 0u) {
                    indirectionBlockCount++
                    addDoubleIndirectBlocks(blockMapper.mapBlocks(Ext2FsBlockNumber(blockNumBuffer.getUInt()), 1u))
                }
            }

            // Device files and inline symbolic links have no data blocks, so for them the walk is
            // skipped and the list stays empty.
            if (
                type == FsFileType.REGULAR_FILE
                || type == FsFileType.DIRECTORY
                || (type == FsFileType.SYMBOLIC_LINK && size > SYMBOLIC_LINK_INLINE_MAX_LENGTH)
            ) {
                addDirectBlocks(buffer.getView(OFFSET_BLOCKS, DIRECT_BLOCK_COUNT * 4u))
                if (!blocksDone()) {
                    addIndirectBlocks(buffer.getView(OFFSET_BLOCKS + DIRECT_BLOCK_COUNT * 4u, 4u))
                    if (!blocksDone()) {
                        addDoubleIndirectBlocks(buffer.getView(OFFSET_BLOCKS + (DIRECT_BLOCK_COUNT + 1u) * 4u, 4u))
                        if (!blocksDone()) {
                            addTripleIndirectBlocks(buffer.getView(OFFSET_BLOCKS + (DIRECT_BLOCK_COUNT + 2u) * 4u, 4u))
                        }
                    }
                }
            }
            return blocksList
        }

    fun increaseLinkCount() {
        // The sum is computed as UInt and narrowed back to UShort for the 2-byte field.
        buffer.putUShort(OFFSET_LINK_COUNT, (linkCount + 1u).toUShort())
    }

    /**
     * The existing count must be read before updateBlockNums changes the pointers. Only the block
     * numbers from allocateBlocks are used; the returned buffer is ignored. Example: 12 existing
     * 1024-byte blocks put the new block in the single-indirect block, which is allocated here,
     * giving (12 + 1 + 1) * 2 = 28 sectors and a size of 13 * 1024 = 13312.
     */
    fun increaseBlockCount() {
        val existingBlockCount = blockNums.size.toUInt()
        val newBlockNums = blockAllocator.allocateBlocks(1u).first
        val indirectionBlockCount = updateBlockNums(existingBlockCount, newBlockNums)
        buffer.putUInt(
            OFFSET_BLOCK_COUNT,
            (existingBlockCount + newBlockNums.size.toUInt() + indirectionBlockCount) * (blockSize / SECTOR_SIZE)
        )
        // Only directories grow by a block, and their size covers all their blocks.
        buffer.putUInt(OFFSET_SIZE, (existingBlockCount + newBlockNums.size.toUInt()) * blockSize)
    }

    // Skips the first existingBlockCount data block slots and writes blockNums into the following ones,
    // allocating indirection blocks where needed. Returns the number of indirection blocks traversed.
    private fun updateBlockNums(existingBlockCount: UInt, blockNums: List<Ext2FsBlockNumber>): UInt {
        var indirectionBlockCount = 0u
        var blockCount = 0u
        // The LinkedList serves as a queue, so removeFirst hands out the new block numbers in list
        // order.
        val remainingBlockNums = LinkedList(blockNums)

        fun updateDirectBlocks(blockNumBuffer: UByteBuffer) {
            while (remainingBlockNums.isNotEmpty() && blockNumBuffer.remaining() > 0u) {
                // blockCount counts data-block slots across all levels. Slots below
                // existingBlockCount are skipped by reading them, which moves the buffer position
                // to the next slot.
                if (blockCount >= existingBlockCount) {
                    blockNumBuffer.putUInt(remainingBlockNums.removeFirst().value)
                } else {
                    blockNumBuffer.getUInt()
                }
                blockCount++
            }
        }

        fun updateIndirectBlocks(blockNumBuffer: UByteBuffer) {
            while (remainingBlockNums.isNotEmpty() && blockNumBuffer.remaining() > 0u) {
                indirectionBlockCount++
                val childBuffer: UByteBuffer
                // An indirection block that still covers skipped slots already exists, so it is
                // mapped and walked. Otherwise a new block is allocated, its number is stored in
                // the parent slot, and the allocator's buffer for it is filled. Example: with 12
                // existing blocks, blockCount is already 12 at the single-indirect slot, so a new
                // block is allocated.
                if (blockCount < existingBlockCount) {
                    childBuffer = blockMapper.mapBlocks(Ext2FsBlockNumber(blockNumBuffer.getUInt()), 1u)
                } else {
                    val blockAlloc = blockAllocator.allocateBlocks(1u)
                    blockNumBuffer.putUInt(blockAlloc.first.first().value)
                    childBuffer = blockAlloc.second
                }
                updateDirectBlocks(childBuffer)
            }
        }

        fun updateDoubleIndirectBlocks(blockNumBuffer: UByteBuffer) {
            while (remainingBlockNums.isNotEmpty() && blockNumBuffer.remaining() > 0u) {
                indirectionBlockCount++
                val childBuffer: UByteBuffer
                if (blockCount < existingBlockCount) {
                    childBuffer = blockMapper.mapBlocks(Ext2FsBlockNumber(blockNumBuffer.getUInt()), 1u)
                } else {
                    val blockAlloc = blockAllocator.allocateBlocks(1u)
                    blockNumBuffer.putUInt(blockAlloc.first.first().value)
                    childBuffer = blockAlloc.second
                }
                updateIndirectBlocks(childBuffer)
            }
        }

        fun updateTripleIndirectBlocks(blockNumBuffer: UByteBuffer) {
            while (remainingBlockNums.isNotEmpty() && blockNumBuffer.remaining() > 0u) {
                indirectionBlockCount++
                val childBuffer: UByteBuffer
                if (blockCount < existingBlockCount) {
                    childBuffer = blockMapper.mapBlocks(Ext2FsBlockNumber(blockNumBuffer.getUInt()), 1u)
                } else {
                    val blockAlloc = blockAllocator.allocateBlocks(1u)
                    blockNumBuffer.putUInt(blockAlloc.first.first().value)
                    childBuffer = blockAlloc.second
                }
                updateDoubleIndirectBlocks(childBuffer)
            }
        }

        // Each deeper level is entered only while block numbers remain, so small files never touch
        // the indirect pointers.
        updateDirectBlocks(buffer.getView(OFFSET_BLOCKS, DIRECT_BLOCK_COUNT * 4u))
        if (remainingBlockNums.isNotEmpty()) {
            updateIndirectBlocks(buffer.getView(OFFSET_BLOCKS + DIRECT_BLOCK_COUNT * 4u, 4u))
            if (remainingBlockNums.isNotEmpty()) {
                updateDoubleIndirectBlocks(buffer.getView(OFFSET_BLOCKS + (DIRECT_BLOCK_COUNT + 1u) * 4u, 4u))
                if (remainingBlockNums.isNotEmpty()) {
                    updateTripleIndirectBlocks(buffer.getView(OFFSET_BLOCKS + (DIRECT_BLOCK_COUNT + 2u) * 4u, 4u))
                }
            }
        }
        // The count covers every indirection block passed through, existing ones as well as new
        // ones. This is why increaseBlockCount can add it to the data block total to rebuild the
        // whole count.
        return indirectionBlockCount
    }
}
