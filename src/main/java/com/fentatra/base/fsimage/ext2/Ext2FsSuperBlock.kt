/*
 * Reads, checks and updates an ext2 superblock held in a UByteBuffer, and builds new superblock
 * images. Construction runs in three steps: it checks the buffer size, reads the fields and
 * derives the group geometry, then validates the whole layout in checkInvariants. The geometry
 * methods map blocks and inodes to block groups using the counts read at construction.
 * consumeBlocks and consumeInode write new free counts straight into the shared buffer and
 * validate again. The companion's create writes a fresh 1024 byte image whose fields meet the same
 * rules a later instance checks.
 */
package com.fentatra.base.fsimage.ext2

import org.slf4j.LoggerFactory

/**
 * The ext2 superblock: a 1024 byte structure describing the overall layout of the filesystem
 * (block and inode counts, block group sizes, state, ...).
 *
 * The primary superblock lives at byte offset 1024 of the device. A backup buffer may span several
 * superblock sizes, as long as its size is a multiple of 1024 bytes.
 */
class Ext2FsSuperBlock(private val buffer: UByteBuffer, private val isBackup: Boolean = false) {
    /**
     * The size check sits in the first init block, ahead of every property initializer, because
     * Kotlin runs initializers in declaration order; the reads below only happen once the size is
     * accepted. A 3072 byte backup passes (3 × 1024), while 0 or 1500 bytes fails.
     */
    init {
        if (isBackup) {
            require(buffer.size > 0u && buffer.size % SUPERBLOCK_SIZE.toUInt() == 0u)
        } else {
            require(buffer.size == SUPERBLOCK_SIZE.toUInt()) { "Ext2 Superblock must be $SUPERBLOCK_SIZE bytes" }
        }
    }

    /**
     * The totals are read once at construction; consumeBlocks and consumeInode never change them.
     */
    val inodeCount = buffer.getUInt(OFFSET_INODES_COUNT)
    val blockCount = buffer.getUInt(OFFSET_BLOCKS_COUNT)

    private val reservedBlocksCount = buffer.getUInt(8)

    /**
     * This is a getter rather than a stored value, so it reflects the writes made by
     * consumeBlocks. A stored val would keep the count read at construction.
     */
    val freeBlockCount
        get() = buffer.getUInt(OFFSET_FREE_BLOCKS_COUNT)

    val freeInodeCount
        get() = buffer.getUInt(OFFSET_FREE_INODES_COUNT)

    /**
     * Number of the block holding the superblock: 1 for 1024 byte blocks, 0 for bigger ones
     * (i.e. `1024 / blockSize`).
     */
    val firstDataBlock = Ext2FsBlockNumber(buffer.getUInt(OFFSET_FIRST_DATA_BLOCK))
    /**
     * The block size is stored as a shift of 1024: a stored 0 gives 1024 bytes and 2 gives 4096.
     * checkInvariants then accepts only BLOCK_SIZE.
     */
    val blockSize = 1024u shl buffer.getUInt(OFFSET_BLOCK_SIZE).toInt()
    /**
     * This uses the same shift encoding as blockSize, read from byte 28, and must come out equal
     * to blockSize.
     */
    private val fragmentSize = 1024u shl buffer.getUInt(28).toInt()

    private val blockCountPerBlockGroup = buffer.getUInt(OFFSET_BLOCKS_PER_GROUP)
    private val fragmentsPerGroup = buffer.getUInt(OFFSET_FRAGMENTS_PER_GROUP)
    val inodeCountPerBlockGroup = buffer.getUInt(OFFSET_INODES_PER_GROUP)

    private val lastMountTime = buffer.getUInt(44)
    private val lastWriteTime = buffer.getUInt(OFFSET_LAST_WRITE_TIME)
    private val mountCountSinceVerified = buffer.getUShort(52)
    private val maxMountCountSinceVerified = buffer.getUShort(OFFSET_MAX_MOUNT_COUNT_SINCE_VERIFIED)
    private val magic = buffer.getUShort(OFFSET_MAGIC)
    private val state = Ext2FsState.fromState(buffer.getUShort(OFFSET_STATE))
    private val errorAction = Ext2FsErrorAction.fromErrorAction(buffer.getUShort(OFFSET_ERROR_ACTION))
    private val minorRevisionLevel = buffer.getUShort(62)
    private val lastCheckTime = buffer.getUInt(OFFSET_LAST_CHECK_TIME)
    private val maxCheckInterval = buffer.getUInt(OFFSET_MAX_CHECK_INTERVAL)
    private val creatorOs = Ext2FsCreatorOs.fromCreatorOs(buffer.getUInt(72))
    private val revisionLevel = Ext2FsRevisionLevel.fromRevisionLevel(buffer.getUInt(76))
    private val reservedBlocksUserId = buffer.getUShort(80)
    private val reservedBlocksGroupId = buffer.getUShort(82)

    private val firstInode = buffer.getUInt(OFFSET_FIRST_INODE)
    val inodeSize = buffer.getUShort(OFFSET_INODE_SIZE)
    private val currentBlockGroup = buffer.getUShort(OFFSET_CURRENT_BLOCK_GROUP)
    private val compatibleFeatures = buffer.getUInt(92)
    private val incompatibleFeatures = buffer.getUInt(96)
    private val readonlyFeatures = buffer.getUInt(100)
    private val uuid = buffer.getUByteArray(OFFSET_UUID, 16)

    /**
     * containersRequired derives this from the total block count and blocks per group. The inode
     * total check and every group index bound depend on it.
     */
    val blockGroupCount = containersRequired(blockCount, blockCountPerBlockGroup)
    // Supported block size (1024) divided by supported inode size (128)
    private val inodeCountPerBlock = BLOCK_SIZE / INODE_SIZE
    /**
     * This is the number of BLOCK_SIZE blocks needed for the descriptors of all groups.
     */
    val blockGroupDescriptorTableBlockCount = containersRequired(blockGroupCount * BLOCK_GROUP_DESCRIPTOR_SIZE, BLOCK_SIZE)
    /**
     * With 8 inodes per block, 1712 inodes per group take 214 inode table blocks. The modulo
     * checks in checkInvariants keep this division exact.
     */
    val inodeTableBlockCountPerBlockGroup = inodeCountPerBlockGroup / inodeCountPerBlock

    /**
     * This init must follow the derived values above, because checkInvariants reads
     * blockGroupCount and inodeCountPerBlock; placed earlier, it would see them still unset.
     */
    init {
        checkInvariants()
    }

    /**
     * require throws IllegalArgumentException on the first rule that fails. The method runs at
     * construction and again after each free count update, so the new counts are checked against
     * the unchanged totals.
     */
    private fun checkInvariants() {
        require(magic == EXT2_MAGIC) { "Invalid ext2 magic number: 0x%x".format(magic) }
        // mke2fs writes the backups as not clean, so only the primary's state counts.
        require(isBackup || state == Ext2FsState.VALID_FS) { "Ext2 filesystem was not cleanly unmounted (State: $state)" }
        require(freeBlockCount <= blockCount) { "More free blocks ($freeBlockCount) than total blocks ($blockCount)" }
        require(reservedBlocksCount <= blockCount) { "More reserved blocks ($reservedBlocksCount) than total blocks ($blockCount)" }
        require(blockSize == BLOCK_SIZE) { "Unsupported ext2 block size: $blockSize bytes" }
        require(inodeSize == INODE_SIZE) { "Unsupported ext2 inode size: $inodeSize bytes" }
        require(fragmentSize == blockSize) { "Fragments size ($fragmentSize) must match blocks size ($blockSize)" }
        require(fragmentsPerGroup == blockCountPerBlockGroup) { "Fragments per group ($fragmentsPerGroup) must match blocks per group ($blockCountPerBlockGroup)" }
        require(inodeCount % inodeCountPerBlock == 0u) { "Inode count must be a multiple of $inodeCountPerBlock" }
        require(freeInodeCount <= inodeCount) { "More free inodes ($freeInodeCount) than total inodes ($inodeCount)" }
        require(inodeCountPerBlockGroup % inodeCountPerBlock == 0u) { "Inode count per group must be a multiple of $inodeCountPerBlock" }
        // For example, 3 groups of 1712 inodes need an inodeCount of exactly 5136.
        require(inodeCount == inodeCountPerBlockGroup * blockGroupCount) { "Inode count doesn't add up: $inodeCount != $blockGroupCount * $inodeCountPerBlockGroup" }
        // With 1024 byte blocks, 1024 / 1024 makes block 1 the first data block.
        require(firstDataBlock == Ext2FsBlockNumber(SUPERBLOCK_OFFSET.toUInt() / blockSize)) { "Unsupported ext2 first data block: $firstDataBlock" }
        require(firstInode > RESERVED_INODE_COUNT) { "Unsupported ext2 first inode: $firstInode" }
    }

    /**
     * Every group holds blockCountPerBlockGroup blocks except a shorter last one. With 20000
     * blocks, first data block 1 and 8192 per group, group 2 gets (20000 - 1) - 16384 = 3615,
     * while group 0 is capped at 8192.
     */
    fun getBlockCountForBlockGroup(blockGroupNum: UInt): UInt {
        require(blockGroupNum < blockGroupCount)
        return minOf(
                blockCountPerBlockGroup,
                (blockCount - firstDataBlock.value) - (blockCountPerBlockGroup * blockGroupNum)
        )
    }

    /**
     * In the same layout, group 2 starts at 1 + 8192 × 2 = 16385.
     */
    fun getStartBlockNumForBlockGroup(blockGroupNum: UInt): Ext2FsBlockNumber {
        require(blockGroupNum < blockGroupCount)
        return Ext2FsBlockNumber(firstDataBlock.value + (blockCountPerBlockGroup * blockGroupNum))
    }

    /**
     * This is the inverse of getStartBlockNumForBlockGroup: block 16385 gives (16385 - 1) / 8192 =
     * 2.
     */
    fun getBlockGroupNumForBlock(blockNum: Ext2FsBlockNumber): UInt {
        require(blockNum.value < blockCount)
        return (blockNum.value - firstDataBlock.value) / blockCountPerBlockGroup
    }

    fun getBlockGroupNumForInode(inodeNum: Ext2FsInodeNumber): UInt {
        // Inodes start at 1
        require(inodeNum.value <= inodeCount) { "Inode $inodeNum is beyond filesystem capacity ($inodeCount inodes)" }
        // Subtracting 1 shifts numbering to start at zero, so with 1712 per group, inode 1712
        // falls in group 0 and inode 1713 in group 1.
        return (inodeNum.value - 1u) / inodeCountPerBlockGroup
    }

    /**
     * Whether the group holds a backup of the super block: every group does, unless the
     * sparse_super feature keeps the backups to groups 0, 1 and the powers of 3, 5 and 7.
     */
    fun hasBackup(blockGroupNum: UInt): Boolean {
        // The early return also covers group 0, for which the loop below would never end, since 0
        // % base is 0 and 0 / base stays 0.
        if ((readonlyFeatures and RO_COMPAT_SPARSE_SUPER) == 0u || blockGroupNum <= 1u) return true
        // Each base is divided out while it divides evenly, and only a pure power of that base
        // leaves 1. Group 9 goes 9 → 3 → 1 and returns true; group 10 leaves 10, 2 and 10 for
        // bases 3, 5 and 7 and returns false.
        return listOf(3u, 5u, 7u).any { base ->
            var rest = blockGroupNum
            while (rest % base == 0u) rest /= base
            rest == 1u
        }
    }

    /**
     * Both require checks run before the write, so a zero count or a count above the free blocks
     * throws and leaves the buffer unchanged.
     */
    fun consumeBlocks(count: UInt) {
        require(count > 0u)
        require(freeBlockCount >= count) { "Unable to allocate $count block(s) as only $freeBlockCount block(s) remain" }
        buffer.putUInt(OFFSET_FREE_BLOCKS_COUNT, freeBlockCount - count)
        checkInvariants()
    }

    /**
     * This takes exactly one inode, with the same order as consumeBlocks: check, write, then
     * validate again.
     */
    fun consumeInode() {
        require(freeInodeCount >= 1u)
        buffer.putUInt(OFFSET_FREE_INODES_COUNT, freeInodeCount - 1u)
        checkInvariants()
    }

    private enum class Ext2FsState(val state: UShort) {
        NOT_CLEAN(0u),                   // mounted, or a backup
        VALID_FS(1u),                    // cleanly unmounted
        ERROR_FS(2u);                   // errors detected

        companion object {
            /**
             * The lookup is linear over the enum values, and an unlisted code throws. Because the
             * constructor reads all four enums, an unknown state, error action, creator OS or
             * revision level fails construction.
             */
            fun fromState(state: UShort): Ext2FsState {
                return values().firstOrNull { it.state == state }
                        ?: throw IllegalArgumentException("Unknown ext2 filesystem state: $state")
            }
        }
    }

    private enum class Ext2FsErrorAction(val errorAction: UShort) {
        CONTINUE(1u),                 // continue as if nothing happened
        READONLY(2u),                 // remount read-only
        PANIC(3u);                      // cause a kernel panic

        companion object {
            fun fromErrorAction(errorAction: UShort): Ext2FsErrorAction {
                return values().firstOrNull { it.errorAction == errorAction }
                    ?: throw IllegalArgumentException("Unknown ext2 error action: $errorAction")
            }
        }
    }

    private enum class Ext2FsCreatorOs(val creatorOs: UInt) {
        LINUX(0u),
        HURD(1u),
        MASIX(2u),
        FREEBSD(3u),
        LITES(4u);

        companion object {
            fun fromCreatorOs(creatorOs: UInt): Ext2FsCreatorOs {
                return values().firstOrNull { it.creatorOs == creatorOs }
                        ?: throw IllegalArgumentException("Unknown ext2 creator OS: $creatorOs")
            }
        }
    }

    private enum class Ext2FsRevisionLevel(val revisionLevel: UInt) {
        ORIGINAL(0u),                              // revision 0 filesystem
        DYNAMIC(1u);      // variable size superblock, some other fields

        companion object {
            fun fromRevisionLevel(revisionLevel: UInt): Ext2FsRevisionLevel {
                return values().firstOrNull { it.revisionLevel == revisionLevel }
                        ?: throw IllegalArgumentException("Unknown ext2 revision level: $revisionLevel")
            }
        }
    }

    companion object {
        const val SUPERBLOCK_SIZE = 1024               // Always a 1024 byte structure.

        private const val OFFSET_INODES_COUNT = 0
        private const val OFFSET_BLOCKS_COUNT = 4
        private const val OFFSET_FREE_BLOCKS_COUNT = 12
        private const val OFFSET_FREE_INODES_COUNT = 16
        private const val OFFSET_FIRST_DATA_BLOCK = 20
        private const val OFFSET_BLOCK_SIZE = 24
        private const val OFFSET_BLOCKS_PER_GROUP = 32
        private const val OFFSET_FRAGMENTS_PER_GROUP = 36
        private const val OFFSET_INODES_PER_GROUP = 40
        const val OFFSET_LAST_WRITE_TIME = 48
        private const val OFFSET_MAX_MOUNT_COUNT_SINCE_VERIFIED = 54
        private const val OFFSET_MAGIC = 56
        private const val OFFSET_STATE = 58
        private const val OFFSET_ERROR_ACTION = 60
        const val OFFSET_LAST_CHECK_TIME = 64
        private const val OFFSET_MAX_CHECK_INTERVAL = 68
        private const val OFFSET_FIRST_INODE = 84
        private const val OFFSET_INODE_SIZE = 88
        private const val OFFSET_CURRENT_BLOCK_GROUP = 90
        private const val OFFSET_UUID = 104

        /**
         * hasBackup tests this bit in the read-only compatible features word at byte 100.
         */
        private const val RO_COMPAT_SPARSE_SUPER = 1u

        /**
         * The byte offset in the device of the primary superblock.
         */
        const val SUPERBLOCK_OFFSET = 1024

        /**
         * Magic value for superblock verification and to distinguish different file system types
         */
        private const val EXT2_MAGIC: UShort = 0xef53u

        private val LOG = LoggerFactory.getLogger(Ext2FsSuperBlock::class.java)

        /**
         * Only the fields written below are set, and the result is raw bytes rather than an
         * Ext2FsSuperBlock. The same counts with a different blockGroupNum give the primary copy
         * or a backup copy.
         */
        fun create(blockCount: UInt, freeBlockCount: UInt, blocksPerGroup: UInt, inodeCount: UInt, freeInodeCount: UInt, inodesPerGroup: UInt, blockGroupNum: UShort): UByteArray {
            val blockGroupCount = containersRequired(blockCount, blocksPerGroup)
            // This is the same rule checkInvariants enforces, so a bad combination fails here
            // instead of when the image is read back.
            require(inodeCount == inodesPerGroup * blockGroupCount) { "Inode count doesn't add up: $inodeCount != $blockGroupCount * $inodesPerGroup" }

            LOG.debug("Creating Superblock (group: $blockGroupNum) -> " +
                    "Blocks[overall: $freeBlockCount/$blockCount, group: $blocksPerGroup] " +
                    "Inodes[total: $freeInodeCount/$inodeCount, group: $inodesPerGroup]"
            )

            val buffer = SimpleUByteBuffer(SUPERBLOCK_SIZE.toUInt())

            buffer.putUInt(OFFSET_INODES_COUNT, inodeCount)
            buffer.putUInt(OFFSET_BLOCKS_COUNT, blockCount)
            buffer.putUInt(OFFSET_FREE_BLOCKS_COUNT, freeBlockCount)
            buffer.putUInt(OFFSET_FREE_INODES_COUNT, freeInodeCount)
            // With BLOCK_SIZE at 1024 this writes 1, which matches the first data block rule in
            // checkInvariants.
            buffer.putUInt(OFFSET_FIRST_DATA_BLOCK, SUPERBLOCK_OFFSET.toUInt() / BLOCK_SIZE)
            buffer.putUInt(OFFSET_BLOCKS_PER_GROUP, blocksPerGroup)
            // Fragments per group must equal blocks per group, or checkInvariants rejects the
            // image.
            buffer.putUInt(OFFSET_FRAGMENTS_PER_GROUP, blocksPerGroup)
            buffer.putUInt(OFFSET_INODES_PER_GROUP, inodesPerGroup)
            buffer.putUShort(OFFSET_MAX_MOUNT_COUNT_SINCE_VERIFIED, 0xffffu)
            buffer.putUShort(OFFSET_MAGIC, EXT2_MAGIC)
            // A primary built this way is marked VALID_FS, so it passes the clean state check.
            buffer.putUShort(OFFSET_STATE, Ext2FsState.VALID_FS.state)
            buffer.putUShort(OFFSET_ERROR_ACTION, Ext2FsErrorAction.CONTINUE.errorAction)
            buffer.putUInt(OFFSET_FIRST_INODE, RESERVED_INODE_COUNT + 1u)
            buffer.putUShort(OFFSET_INODE_SIZE, INODE_SIZE)
            // The group this copy is written for is recorded here; checkInvariants does not read
            // it.
            buffer.putUShort(OFFSET_CURRENT_BLOCK_GROUP, blockGroupNum)

            return buffer.toUByteArray()
        }
    }

}

// The offsets above are Int; UByteBuffer takes UInt.
private fun UByteBuffer.getUInt(index: Int) = getUInt(index.toUInt())
private fun UByteBuffer.getUShort(index: Int) = getUShort(index.toUInt())
private fun UByteBuffer.getUByteArray(index: Int, size: Int) = getUByteArray(index.toUInt(), size.toUInt())
private fun UByteBuffer.putUInt(index: Int, value: UInt) = putUInt(index.toUInt(), value)
private fun UByteBuffer.putUShort(index: Int, value: UShort) = putUShort(index.toUInt(), value)
