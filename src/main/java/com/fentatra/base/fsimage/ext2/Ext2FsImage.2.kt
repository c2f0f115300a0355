package com.fentatra.base.fsimage.ext2

import com.fentatra.base.fsimage.FsFile
import com.fentatra.base.fsimage.FsFileMode
import com.fentatra.base.fsimage.FsFileType
import java.nio.ByteBuffer

const val BLOCK_SIZE = 1024u
const val INODE_SIZE: UShort = 128u
const val BLOCK_GROUP_DESCRIPTOR_SIZE = 32u
const val RESERVED_INODE_COUNT = 10u

/**
 * One bitmap block of 1024 bytes tracks 8192 blocks, which caps a group at 8192 blocks.
 */
private val MAX_BLOCK_COUNT_PER_GROUP = BLOCK_SIZE * 8u

fun createExt2FsImage(geometry: Ext2FsImageGeometry): Ext2FsImage {
    // ByteBuffer.allocate zero-fills, so any region not written below (free blocks, inode tables
    // of groups after 0) reads as zero.
    val buffer = ByteBuffer.allocate(geometry.blockSize * geometry.blockCount)
    return createExt2FsImage(buffer, geometry.inodeCount)
}

fun createExt2FsImage(byteBuffer: ByteBuffer, /*unsigned*/inodeMinCount: Int): Ext2FsImage {
    // Validate
    val buffer = SimpleUByteBuffer(byteBuffer)
    val bufferSize = buffer.size
    require(bufferSize % BLOCK_SIZE == 0u) {
        "Buffer size must be a multiple of $BLOCK_SIZE bytes"
    }

    // Compute available block capacity
    val blockCount = bufferSize / BLOCK_SIZE
    // For example, 20000 blocks need 3 groups.
    val blockGroupCount = containersRequired(blockCount, MAX_BLOCK_COUNT_PER_GROUP)

    // Extend inode count to fit block group count boundaries
    val inodesPerBlock = BLOCK_SIZE / INODE_SIZE
    // With 8 inodes per block and 3 groups, a minimum of 100 gives containersRequired(100, 24) =
    // 5, then 5 * 3 = 15 and 15 * 8 = 120 inodes. The result is at least inodeMinCount and always
    // a multiple of blockGroupCount * 8, so every group gets whole inode-table blocks.
    val inodeCountRounded = containersRequired(inodeMinCount.toUInt(), blockGroupCount * inodesPerBlock) * blockGroupCount
    val inodeCount = inodeCountRounded * inodesPerBlock
    require(inodeCount % (blockGroupCount * inodesPerBlock) == 0u) {
        "Inode count must be a multiple of $inodesPerBlock"
    }

    // Compute negotiated metadata size
    val blockGroupDescriptorTableBlockCount =
        containersRequired(blockGroupCount * BLOCK_GROUP_DESCRIPTOR_SIZE, BLOCK_SIZE)
    val inodeTableBlockCount = containersRequired(inodeCount * INODE_SIZE, BLOCK_SIZE)

    // Compute allocated metadata size
    val inodeTableBlockCountPerGroup = containersRequired(inodeTableBlockCount, blockGroupCount)
    val inodeCountPerGroup = inodeTableBlockCountPerGroup * inodesPerBlock
    // The 3 blocks are the per-group superblock copy, block bitmap and inode bitmap. The copy
    // layout below (superblock, descriptor table, block bitmap, inode bitmap) must stay in step
    // with this count.
    val overheadBlockCountPerGroup = 3u + blockGroupDescriptorTableBlockCount + inodeTableBlockCountPerGroup
    val usedBlockCountGroup0 = overheadBlockCountPerGroup +
            // Blocks used by root and lost+found directories
            2u
    var freeBlockCount = blockCount - 1u // Block 0 precedes the superblock
    freeBlockCount -= usedBlockCountGroup0
    for (blockGroupNum in 1u until blockGroupCount) {
        freeBlockCount -= overheadBlockCountPerGroup
    }

    val usedInodeCount = RESERVED_INODE_COUNT + // Reserved inodes (including root)
            1u // /lost+found

    val freeInodeCount = inodeCount - usedInodeCount

    // Build the '0' superblock, written at 0x400
    val superBlockBlock0Bytes = Ext2FsSuperBlock.create(
        blockCount = blockCount,
        freeBlockCount = freeBlockCount,
        blocksPerGroup = minOf(blockCount, MAX_BLOCK_COUNT_PER_GROUP),
        inodeCount = inodeCount,
        freeInodeCount = freeInodeCount,
        inodesPerGroup = inodeCountPerGroup,
        blockGroupNum = 0u
    )
    val superBlock = Ext2FsSuperBlock(SimpleUByteBuffer(superBlockBlock0Bytes))

    // Write root and lost+found directories
    val simpleBlockMapper1 = object : Ext2FsBlockMapper {
        override fun mapBlocks(startBlockNum: Ext2FsBlockNumber, count: UInt): UByteBuffer {
            val blockSize = superBlock.blockSize
            return SimpleUByteBuffer(blockSize * count)
        }
    }
    // Each directory gets its single block up front, and its entries fit there, so no allocation
    // is expected while building them.
    val noopBlockAllocator1 = object : Ext2FsBlockAllocator {
        override fun allocateBlocks(count: UInt): Pair<List<Ext2FsBlockNumber>, UByteBuffer> {
            error("Can never happen")
        }
    }
    val rootDirectoryInodeNum = Ext2FsInodeNumber.ROOT_DIRECTORY
    // Block 0 comes first, then group 0's superblock, descriptor table, both bitmaps and inode
    // table. The root directory takes the first block after them, and lost+found the one after
    // that.
    val rootDirectoryBlockNum = Ext2FsBlockNumber(1u + overheadBlockCountPerGroup) // +1 for block 0
    // The link count of 3 covers root's "." and "..", plus the ".." inside lost+found.
    val rootDirectoryInode = Ext2FsInode.create(
        simpleBlockMapper1,
        noopBlockAllocator1,
        BLOCK_SIZE,
        BLOCK_SIZE,
        FsFileType.DIRECTORY,
        FsFileMode.RX, // Admin no write, User/Other no write
        listOf(rootDirectoryBlockNum),
        3u,
        null,
        null,
        null
    )

    val lostFoundDirectoryInodeNum = Ext2FsInodeNumber.LOST_FOUND_DIRECTORY
    val lostFoundDirectoryBlockNum = Ext2FsBlockNumber(rootDirectoryBlockNum.value + 1u)
    // The link count of 2 covers lost+found's own "." and its entry in root.
    val lostFoundDirectoryInode = Ext2FsInode.create(
        simpleBlockMapper1,
        noopBlockAllocator1,
        BLOCK_SIZE,
        BLOCK_SIZE,
        FsFileType.DIRECTORY,
        FsFileMode.RX, // Admin no write, User/Other no write
        listOf(lostFoundDirectoryBlockNum),
        2u,
        null,
        null,
        null
    )

    // Write inode table
    val inodeTableBuffers = (0u until blockGroupCount).map {
        SimpleUByteBuffer(inodeTableBlockCountPerGroup * superBlock.blockSize)
    }
    val inodeTable = Ext2FsInodeTable(CompositeUByteBuffer(inodeTableBuffers), superBlock, simpleBlockMapper1, noopBlockAllocator1)
    inodeTable.writeInode(rootDirectoryInodeNum, rootDirectoryInode)
    inodeTable.writeInode(lostFoundDirectoryInodeNum, lostFoundDirectoryInode)

    // Write root directory data
    val rootDirectoryData = Ext2FsDirectoryData(inodeTable.readInode(rootDirectoryInodeNum), simpleBlockMapper1)
    rootDirectoryData.appendDirectoryEntries(
        mapOf(
            "." to rootDirectoryInodeNum,
            ".." to rootDirectoryInodeNum,
            "lost+found" to lostFoundDirectoryInodeNum
        )
    )

    // Write lost+found directory data
    val lostFoundDirectoryData = Ext2FsDirectoryData(inodeTable.readInode(lostFoundDirectoryInodeNum), simpleBlockMapper1)
    lostFoundDirectoryData.appendDirectoryEntries(
        mapOf("." to lostFoundDirectoryInodeNum, ".." to rootDirectoryInodeNum)
    )

    // Constant block group0 metadata information
    val usedInodeCountBlock0 = RESERVED_INODE_COUNT + // Reserved inodes (including root)
            1u // /lost+found
    val usedDirCountBlock0 = 2u

    // Write block group descriptor table
    val blockGroupDescriptorTableBuffer =
        SimpleUByteBuffer(superBlock.blockSize * blockGroupDescriptorTableBlockCount)
    val blockGroupDescriptorTable = Ext2FsBlockGroupDescriptorTable(blockGroupDescriptorTableBuffer, superBlock)

    blockGroupDescriptorTable.addBlockGroupDescriptor(
        blockGroupNum = 0u,
        usedBlockCount = usedBlockCountGroup0,
        usedInodeCount = usedInodeCountBlock0,
        usedDirCount = usedDirCountBlock0
    )
    for (blockGroupNum in 1u until blockGroupCount) {
        blockGroupDescriptorTable.addBlockGroupDescriptor(
            blockGroupNum = blockGroupNum,
            usedBlockCount = overheadBlockCountPerGroup,
            usedInodeCount = 0u,
            usedDirCount = 0u,
        )
    }

    // Write block and inode bitmaps
    val blockGroupBlockBitmaps = Array(blockGroupCount.toInt()) { UByteArray(0) }
    val blockGroupInodeBitmaps = Array(blockGroupCount.toInt()) { UByteArray(0) }
    for (blockGroupNum in 0u until blockGroupCount) {
        val blockGroupBlockBitmapBuffer = SimpleUByteBuffer(superBlock.blockSize) // 1 block in size
        val blockGroupInodeBitmapBuffer = SimpleUByteBuffer(superBlock.blockSize) // 1 block in size
        val blockGroupBlockBitmap = Bitmap(blockGroupBlockBitmapBuffer)
        val blockGroupInodeBitmap = Bitmap(blockGroupInodeBitmapBuffer)

        if (blockGroupNum == 0u) {
            // Mark block/inode bitmaps for block group 0
            for (bitNum in 0u until usedBlockCountGroup0) blockGroupBlockBitmap.set(bitNum)
            // Bit n stands for inode n + 1, so bits 0..10 mark reserved inodes 1..10 and
            // lost+found as inode 11.
            for (bitNum in 0u until usedInodeCount) blockGroupInodeBitmap.set(bitNum)
        } else {
            // Mark block bitmap for the remaining block groups
            for (bitNum in 0u until overheadBlockCountPerGroup) blockGroupBlockBitmap.set(bitNum)
        }

        // Padding from available block/inode counts to representative a bitmap of BLOCK_SIZE size. This padding is unused
        // by the ext2 specification but meaningful to ensure a clean bitmap dump for the block group.
        blockGroupBlockBitmap.padFrom(superBlock.getBlockCountForBlockGroup(blockGroupNum))
        blockGroupInodeBitmap.padFrom(superBlock.inodeCountPerBlockGroup)

        blockGroupBlockBitmaps[blockGroupNum.toInt()] = blockGroupBlockBitmapBuffer.toUByteArray()
        blockGroupInodeBitmaps[blockGroupNum.toInt()] = blockGroupInodeBitmapBuffer.toUByteArray()
    }

    // The superblock always sits at byte offset 1024, which is block 1 at this block size. The
    // descriptor table follows in block 2.
    buffer.putUByteArray(1024u, superBlockBlock0Bytes)
    writeBlocks(buffer, Ext2FsBlockNumber(2u), blockGroupDescriptorTableBuffer.toUByteArray())
    writeBlocks(buffer, Ext2FsBlockNumber(2u + blockGroupDescriptorTableBlockCount), blockGroupBlockBitmaps[0])
    writeBlocks(buffer, Ext2FsBlockNumber(3u + blockGroupDescriptorTableBlockCount), blockGroupInodeBitmaps[0])
    writeBlocks(buffer, Ext2FsBlockNumber(4u + blockGroupDescriptorTableBlockCount), inodeTableBuffers[0].toUByteArray())
    writeBlocks(buffer, rootDirectoryBlockNum, rootDirectoryData.toUByteArray())
    writeBlocks(buffer, lostFoundDirectoryBlockNum, lostFoundDirectoryData.toUByteArray())

    // Every group after 0 gets its own superblock and descriptor table copy, matching the overhead
    // subtracted per group at line 56.
    for ((blockGroupNum, startBlockNum) in (1u until blockGroupCount).map { blockGroupNum ->
        Pair(
            blockGroupNum,
            superBlock.getStartBlockNumForBlockGroup(blockGroupNum)
        )
    }) {
        // Write super block copy
        writeBlocks(
            buffer, startBlockNum, Ext2FsSuperBlock.create(
                blockCount = blockCount,
                freeBlockCount = freeBlockCount,
                blocksPerGroup = minOf(blockCount, MAX_BLOCK_COUNT_PER_GROUP),
                inodeCount = inodeCount,
                freeInodeCount = freeInodeCount,
                inodesPerGroup = inodeCountPerGroup,
                blockGroupNum = blockGroupNum.toUShort()
            )
        )

        // Write block group descriptor table (for block group)
        writeBlocks(buffer, Ext2FsBlockNumber(startBlockNum.value + 1u), blockGroupDescriptorTableBuffer.toUByteArray())

        // Write block/inode bitmaps (for block group)
        writeBlocks(
            buffer,
            Ext2FsBlockNumber(startBlockNum.value + 1u + blockGroupDescriptorTableBlockCount),
            blockGroupBlockBitmaps[blockGroupNum.toInt()]
        )
        writeBlocks(
            buffer,
            Ext2FsBlockNumber(startBlockNum.value + 1u + blockGroupDescriptorTableBlockCount + 1u),
            blockGroupInodeBitmaps[blockGroupNum.toInt()]
        )
    }

    return Ext2FsImage(byteBuffer)
}

fun computeIdealExt2FsImageGeometry(files: List<FsFile>): Ext2FsImageGeometry {
    val dirs = mutableMapOf<String, MutableSet<String>>()
    var inodeCount = RESERVED_INODE_COUNT + // Reserved inodes (including root)
            1u // /lost+found

    var dataBlocks = 0u
    val blockSize = BLOCK_SIZE

    // Creating a directory seeds "." and "..". The recursive calls end because the directory
    // already exists by then, and the set drops duplicates.
    fun addDirEntry(dir: String, entry: String) {
        if (!dirs.containsKey(dir)) {
            val set = mutableSetOf<String>()
            dirs[dir] = set
            addDirEntry(dir, ".")
            addDirEntry(dir, "..")
        }

        val set = dirs[dir]!!
        set.add(entry)
    }

    addDirEntry("/", ".")
    addDirEntry("/", "lost+found")
    addDirEntry("/lost+found", ".")

    for (file in files) {
        var filePath = file.path
        // This walks up to "/" and records each ancestor's name in its parent. Only the listed
        // file itself adds an inode at line 275.
        while (true) {
            val parentPath = filePath.parent
            addDirEntry(parentPath.absolutePath, filePath.name)
            filePath = parentPath
            if (filePath.absolutePath == "/") break
        }

        inodeCount++

        if (file.type == FsFileType.SYMBOLIC_LINK) {
            val destination = file.destination!!
            val bytes = destination.toByteArray()
            // Link targets of up to 59 bytes fit inside the inode's 60-byte block-pointer area.
            // Longer ones need one data block.
            if (bytes.size.toUInt() > 59u) {
                dataBlocks++
            }
        }

        if (file.type == FsFileType.REGULAR_FILE) {
            dataBlocks += regularFileDataBlockUsage(blockSize, file.size)
        }
    }

    for (entries in dirs.values) {
        var usage = 0u

        for (entry in entries) {
            // Each entry is counted as 4 bytes, plus the name, plus 1 to 4 padding bytes up to a
            // 4-byte boundary. For example, "." counts 8 bytes and "lost+found" counts 16.
            usage += 4u
            val bytes = entry.encodeToByteArray()
            usage += bytes.size.toUInt()
            usage += 4u - bytes.size.toUInt() % 4u
        }

        // Every directory holds at least ".", so each costs at least one block.
        dataBlocks += containersRequired(usage, blockSize)
    }

    val inodeTableBlockCount = containersRequired(inodeCount * INODE_SIZE, blockSize)
    val inodeBitmapBlockCount = containersRequired(inodeCount, blockSize * 8u)

    val blockBitmapBlockCount =
        containersRequired(
            dataBlocks + inodeTableBlockCount + inodeBitmapBlockCount + 3u,
            blockSize * 8u
        )

    // The count starts one below the larger bitmap requirement because the loop increments before
    // its first try.
    var blockGroupCount = maxOf(inodeBitmapBlockCount, blockBitmapBlockCount) - 1u
    var blockCount: UInt

    // This grows the group count until the total block count fits into 8192 blocks per group. For
    // example, 100 data blocks, a 2-block inode table and 1 group give 100 + 2 + 1 * (1 + 3) + 1 =
    // 107 blocks, which is 1 group.
    do {
        blockGroupCount++

        val adjustedInodeTableBlockCount =
            (containersRequired(inodeTableBlockCount, blockGroupCount) * blockGroupCount)

        val blockGroupDescriptorTableBlockCount =
            containersRequired(blockGroupCount * BLOCK_GROUP_DESCRIPTOR_SIZE, BLOCK_SIZE)

        blockCount = dataBlocks + adjustedInodeTableBlockCount +
                blockGroupCount * (blockGroupDescriptorTableBlockCount + 3u) + 1u
    } while (containersRequired(blockCount, blockSize * 8u) < blockGroupCount)

    return Ext2FsImageGeometry(blockSize.toInt(), blockCount.toInt(), inodeCount.toInt())
}

// Number of containers of containerSize needed to hold itemSize, rounded up
fun containersRequired(itemSize: UInt, containerSize: UInt): UInt =
    (itemSize + (containerSize - 1u)) / containerSize

private fun writeBlocks(buffer: SimpleUByteBuffer, startBlockNum: Ext2FsBlockNumber, data: UByteArray) =
    buffer.putUByteArray(BLOCK_SIZE * startBlockNum.value, data)

/**
 * This counts data blocks plus the pointer blocks for 12 direct, then single, double and triple
 * indirect blocks, each holding blockSize / 4 = 256 pointers. A 20480-byte file uses 12 + 1 + 8 =
 * 21 blocks, and an empty file uses 0.
 */
private fun regularFileDataBlockUsage(blockSize: UInt, size: Long): UInt {
    var usage = 0u
    var remaining = size

    fun addDirectBlocks(blockNumBuffer: UInt) {
        var buffer = blockNumBuffer
        while (remaining > 0 && buffer > 0u) {
            usage++
            remaining -= blockSize.toInt()
            buffer--
        }
    }

    fun addIndirectBlocks(blockNumBuffer: UInt) {
        var buffer = blockNumBuffer
        while (remaining > 0 && buffer > 0u) {
            usage++
            buffer--
            addDirectBlocks(blockSize / 4u)
        }
    }

    fun addDoubleIndirectBlocks(blockNumBuffer: UInt) {
        var buffer = blockNumBuffer
        while (remaining > 0 && buffer > 0u) {
            usage++
            buffer--
            addIndirectBlocks(blockSize / 4u)
        }
    }

    fun addTripleIndirectBlocks(blockNumBuffer: UInt) {
        var buffer = blockNumBuffer
        while (remaining > 0 && buffer > 0u) {
            usage++
            buffer--
            addDoubleIndirectBlocks(blockSize / 4u)
        }
    }

    addDirectBlocks(12u)

    if (remaining > 0) {
        addIndirectBlocks(1u)
        if (remaining > 0) {
            addDoubleIndirectBlocks(1u)
            if (remaining > 0) {
                addTripleIndirectBlocks(1u)
            }
        }
    }

    return usage
}
