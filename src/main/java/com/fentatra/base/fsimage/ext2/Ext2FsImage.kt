/*
 * Opens an ext2 image held in a ByteBuffer so it can be browsed and written, and builds new images
 * from scratch. Ext2FsImage maps block numbers to views of one wrapped buffer and builds the
 * descriptor table, bitmaps and inode table as views over it; changes are made through these
 * views, with no separate write-back step. Each create method allocates data blocks through
 * blockAllocator and an inode through allocateInode, and each of these updates a bitmap, a group
 * descriptor and the primary and backup super block counters; the method then appends a name to
 * the parent directory. createExt2FsImage lays out and writes a fresh image and then opens it, and
 * computeIdealExt2FsImageGeometry estimates block and inode counts for a list of files.
 */
package com.fentatra.base.fsimage.ext2

import com.fentatra.base.fsimage.FsFile
import com.fentatra.base.fsimage.FsFileMode
import com.fentatra.base.fsimage.FsFileType
import com.fentatra.base.fsimage.FsImage
import com.fentatra.base.fsimage.FsPath
import java.io.InputStream
import java.nio.ByteBuffer

/**
 * The properties below are initialized in declaration order, and each one uses those before it:
 * the super block gives the geometry, the mapper uses that geometry, and the tables and bitmaps
 * are mapped through the mapper.
 */
class Ext2FsImage(originalBuffer: ByteBuffer) : FsImage<Ext2FsFile> {

    private val buffer = SimpleUByteBuffer(originalBuffer)

    /**
     * The primary super block is read from a fixed byte offset. It does not go through
     * blockMapper, which needs the block size that this super block supplies.
     */
    internal val superBlock = Ext2FsSuperBlock(buffer.getView(Ext2FsSuperBlock.SUPERBLOCK_OFFSET.toUInt(), Ext2FsSuperBlock.SUPERBLOCK_SIZE.toUInt()))

    /**
     * Turns a block range into a byte view of the image. For example, with 1024-byte blocks, block
     * 5 with count 2 maps bytes 5120 to 7167.
     */
    private val blockMapper = object : Ext2FsBlockMapper {
        override fun mapBlocks(startBlockNum: Ext2FsBlockNumber, count: UInt): UByteBuffer {
            require(count > 0u)

            // The range must end at or before blockCount. With 100 blocks, block 99 with count 1
            // passes, and block 99 with count 2 throws.
            if (startBlockNum.value + count > this@Ext2FsImage.superBlock.blockCount) {
                throw IllegalArgumentException("Mapping $count block(s) starting at $startBlockNum exceeds capacity (${this@Ext2FsImage.superBlock.blockCount} blocks)")
            }

            val blockSize = this@Ext2FsImage.superBlock.blockSize
            val startOffset = startBlockNum.value * blockSize
            val length = count * blockSize
            return this@Ext2FsImage.buffer.getView(startOffset, length)
        }
    }

    /**
     * The block groups after group 0 that hold a backup super block, in their first block. Their
     * counters are kept in step with the primary.
     */
    private val superBlockBackups =
        (1u until superBlock.blockGroupCount).filter(superBlock::hasBackup).map { blockGroupNum ->
            val superBlockBlockNum = superBlock.getStartBlockNumForBlockGroup(blockGroupNum)
            // Each backup occupies the first block of its group and is mapped as a single block.
            val superBlockBuffer = blockMapper.mapBlocks(superBlockBlockNum, 1u)
            Ext2FsSuperBlock(superBlockBuffer, isBackup = true)
        }

    private val blockGroupDescriptorTable: Ext2FsBlockGroupDescriptorTable = run {
        // The descriptor table starts in the block right after the primary super block
        val blockGroupDescriptorTableBlockNum =
            Ext2FsBlockNumber(superBlock.getStartBlockNumForBlockGroup(0u).value + 1u)
        val blockGroupDescriptorTableBuffer =
            blockMapper.mapBlocks(blockGroupDescriptorTableBlockNum, superBlock.blockGroupDescriptorTableBlockCount)
        Ext2FsBlockGroupDescriptorTable(blockGroupDescriptorTableBuffer, superBlock)
    }

    /**
     * Each group contributes its whole bitmap block, so the bits of group g start at g * blockSize
     * * 8 in the combined bitmap.
     */
    private val blockBitmap: Bitmap = run {
        val blockBitmapBuffers = (0u until superBlock.blockGroupCount).map { blockGroupNum ->
            val blockGroupDescriptor = blockGroupDescriptorTable.getBlockGroupDescriptor(blockGroupNum)
            blockMapper.mapBlocks(blockGroupDescriptor.blockBitmapBlockNum, 1u)
        }
        Bitmap(CompositeUByteBuffer(blockBitmapBuffers))
    }

    /**
     * The counters in the primary and every backup super block drop by count before any bit is
     * chosen. Each block then takes the lowest clear bit in blockBitmap, and the descriptor of the
     * group holding that block drops by one.
     */
    private val blockAllocator: Ext2FsBlockAllocator = object : Ext2FsBlockAllocator {
        override fun allocateBlocks(count: UInt): Pair<List<Ext2FsBlockNumber>, UByteBuffer> {
            // An empty file needs no block
            if (count == 0u) return Pair(listOf(), CompositeUByteBuffer(listOf()))
            superBlock.consumeBlocks(count)
            superBlockBackups.forEach { superBlockBackup ->
                superBlockBackup.consumeBlocks(count)
            }

            val blockNums = (0u until count).map {
                val blockBitNum = blockBitmap.findFirstUnset()
                blockBitmap.set(blockBitNum)

                // The bit index is offset by firstDataBlock. If firstDataBlock is 1, bit 0 maps to
                // block 1 and bit 10 maps to block 11.
                val blockNum = Ext2FsBlockNumber(blockBitNum + superBlock.firstDataBlock.value)

                val blockGroupDescriptor = blockGroupDescriptorTable.getBlockGroupDescriptor(
                    superBlock.getBlockGroupNumForBlock(blockNum)
                )
                blockGroupDescriptor.consumeBlocks(1u)

                blockNum
            }

            // The chosen blocks need not be contiguous. Each block is mapped on its own, and the
            // views are joined in allocation order so the caller can write the data as one stream.
            val buffers = blockNums.map { blockMapper.mapBlocks(it, 1u) }
            val buffer = CompositeUByteBuffer(buffers)

            return Pair(blockNums, buffer)
        }
    }

    /**
     * Unlike the block bitmap, each group's view is cut to inodeCountPerBlockGroup / 8 bytes, so
     * bit n of the combined bitmap is inode n + 1 across all groups. With 40 inodes per group,
     * each group gives 5 bytes, and bit 40 is inode 41, the first inode of group 1.
     */
    private val inodeBitmap = run {
        val inodeBitmapBuffers = (0u until superBlock.blockGroupCount).map { blockGroupNum ->
            val blockGroupDescriptor = blockGroupDescriptorTable.getBlockGroupDescriptor(blockGroupNum)
            val blockBuffer = blockMapper.mapBlocks(blockGroupDescriptor.inodeBitmapBlockNum, 1u)
            blockBuffer.getView(0u, superBlock.inodeCountPerBlockGroup / 8u)
        }
        Bitmap(CompositeUByteBuffer(inodeBitmapBuffers))
    }

    /**
     * The inode tables of all groups are joined in group order, so an inode number indexes
     * straight through the combined buffer.
     */
    private val inodeTable: Ext2FsInodeTable = run {
        val inodeTableBuffers = (0u until superBlock.blockGroupCount).map { blockGroupNum ->
            val blockGroupDescriptor = blockGroupDescriptorTable.getBlockGroupDescriptor(blockGroupNum)
            blockMapper.mapBlocks(blockGroupDescriptor.inodeTableBlockNum, superBlock.inodeTableBlockCountPerBlockGroup)
        }
        val inodeTableAggregateBuffer = CompositeUByteBuffer(inodeTableBuffers)
        Ext2FsInodeTable(inodeTableAggregateBuffer, superBlock, blockMapper, blockAllocator)
    }

    init {
        // The image must hold a whole number of blocks. This check runs after the views above have
        // been built.
        require((buffer.size % superBlock.blockSize) == 0u)
    }

    /**
     * Builds a new Ext2FsFile and reads inode ROOT_DIRECTORY again on every access.
     */
    override val rootDirectory: Ext2FsFile get() {
        val inode = inodeTable.readInode(Ext2FsInodeNumber.ROOT_DIRECTORY)
        return Ext2FsFile(
            FsPath("/"),
            this,
            Ext2FsInodeNumber.ROOT_DIRECTORY,
            inode,
        )
    }

    /**
     * Collects the path and each of its ancestors, stopping before "/", then resolves them from
     * the top down. For "/a/b/c" the list is [/a/b/c, /a/b, /a], and removeLast yields /a, then
     * /a/b, then /a/b/c. The collecting loop ends only when a parent reaches "/".
     */
    override fun getFile(path: FsPath): Ext2FsFile {
        var file = rootDirectory

        if (path.absolutePath == "/") {
            return file
        }

        val paths = mutableListOf<FsPath>()

        var currentPath = path
        while (true) {
            paths.add(currentPath)

            currentPath = currentPath.parent

            if (currentPath.absolutePath == "/") {
                break
            }
        }

        while (true) {
            val nextPath = paths.removeLast()
            file = getFile(file, nextPath.name)

            if (paths.isEmpty()) {
                break
            }
        }

        return file
    }

    override fun getFile(directory: Ext2FsFile, name: String): Ext2FsFile {
        if (directory.type != FsFileType.DIRECTORY) {
            throw IllegalArgumentException("${directory.path} is not a directory")
        }

        val directoryData = Ext2FsDirectoryData(directory.inode, blockMapper)
        // The directory's entries are read again on each call. Kotlin's first throws
        // NoSuchElementException when no entry has this name.
        val entry = directoryData.listDirectoryEntries().entries.first { it.key == name }

        val inodeNum = entry.value

        return Ext2FsFile(
            directory.path.getChild(name),
            this,
            inodeNum,
            inodeTable.readInode(inodeNum),
        )
    }

    /**
     * Reads the directory's entries and the inode of each one, and builds each child's path with
     * getChild on the entry name.
     */
    override fun listDirectory(directory: Ext2FsFile): List<Ext2FsFile> {
        if (directory.type != FsFileType.DIRECTORY) {
            throw IllegalArgumentException("${directory.path} is not a directory")
        }

        val directoryData = Ext2FsDirectoryData(directory.inode, blockMapper)

        return directoryData.listDirectoryEntries().entries.map { entry ->
            val inodeNum = entry.value
            Ext2FsFile(
                directory.path.getChild(entry.key),
                this,
                inodeNum,
                inodeTable.readInode(inodeNum),
            )
        }
    }

    /**
     * The stream ends at whichever comes first, the end of the mapped blocks or the file size.
     * With a size of 1500 and 1024-byte blocks, two blocks (2048 bytes) are mapped, and the stream
     * stops after 1500 bytes, so the tail of the last block is never returned.
     */
    internal fun readRegularFile(regularFile: Ext2FsFile): InputStream {
        if (regularFile.type != FsFileType.REGULAR_FILE) {
            throw IllegalArgumentException("${regularFile.path} is not a regular file")
        }

        val buffers = regularFile.inode.blockNums.map { blockNum ->
            blockMapper.mapBlocks(blockNum, 1u)
        }
        val buffer = CompositeUByteBuffer(buffers)

        return object : InputStream() {

            // Counts the bytes handed out so far. It is compared with the file size to find the
            // end of file.
            var readTotal: Long = 0

            override fun close() {
            }

            private fun atEof(): Boolean {
                return buffer.remaining() == 0u || readTotal == regularFile.size
            }

            override fun read(): Int {
                if (atEof()) {
                    return -1
                }

                readTotal++

                return buffer.getUByte().toInt()
            }

            override fun read(b: ByteArray): Int {
                return read(b, 0, b.size)
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (atEof()) {
                    return -1
                }

                // Fast path: the whole request fits both in the mapped bytes and within the file
                // size. Otherwise bytes are read one at a time until end of file. After 1024 of
                // 1500 bytes have been read, a request of 1024 gives 1024 + 1024 = 2048 > 1500, so
                // it falls through and returns 476.
                if (buffer.remaining() >= len.toUInt() && (readTotal + len) <= regularFile.size) {
                    val data = buffer.getUByteArray(len.toUInt()).toByteArray()
                    for (i in 0 until len) {
                        b[off + i] = data[i]
                    }

                    readTotal += len

                    return len
                }

                for (i in 0 until len) {
                    val byte = read()
                    if (byte == -1) {
                        return i
                    }
                    b[off + i] = byte.toByte()
                }

                return len
            }

            // Skips by reading single bytes, and stops early at end of file. With 10 bytes left,
            // skip(20) returns 10. Negative counts, and any call made at end of file, return 0.
            override fun skip(n: Long): Long {
                if (n < 0) {
                    return 0
                }

                if (atEof()) {
                    return 0
                }

                for (i in 0 until n) {
                    read()
                    if (atEof()) {
                        return i + 1
                    }
                }
                return n
            }

            override fun available(): Int {
                return buffer.remaining().toInt()
            }

            override fun mark(readlimit: Int) {
            }

            override fun reset() {
            }

            override fun markSupported(): Boolean {
                return false
            }
        }
    }

    /**
     * A destination no longer than SYMBOLIC_LINK_INLINE_MAX_LENGTH bytes is read from the inode,
     * and a longer one is read as size bytes of UTF-8 from the link's first data block. The !!
     * throws if an inline-sized link has no inline destination.
     */
    internal fun getSymbolicLinkDestination(symbolicLink: Ext2FsFile): String {
        if (symbolicLink.type != FsFileType.SYMBOLIC_LINK) {
            throw IllegalArgumentException("${symbolicLink.path} is not a symbolic link")
        }

        // Short destinations are stored inline in the inode
        if (symbolicLink.size.toUInt() <= Ext2FsInode.SYMBOLIC_LINK_INLINE_MAX_LENGTH) {
            return symbolicLink.inode.inlineDestination!!
        }

        val buffer = blockMapper.mapBlocks(symbolicLink.inode.blockNums[0], 1u)
        return buffer.getUByteArray(symbolicLink.size.toUInt())
            .toByteArray()
            .toString(Charsets.UTF_8)
    }

    /**
     * Steps run in this order: allocate the data blocks, build the inode with their numbers, store
     * it with allocateInode, add the name to the parent, and only then copy the stream into the
     * blocks. The inode therefore records the full size even if the stream ends early.
     */
    override fun createRegularFile(
        directory: Ext2FsFile,
        name: String,
        size: Long,
        data: InputStream,
        mode: FsFileMode
    ): Ext2FsFile {
        if (directory.type != FsFileType.DIRECTORY) {
            throw IllegalArgumentException("${directory.path} is not a directory")
        }

        require(superBlock.freeInodeCount > 0u)
        require(size.toUInt() >= 0u)

        // This is a rounded-up division. A size of 1500 with 1024-byte blocks needs 2 blocks, and
        // a size of 0 needs none.
        val requiredBlockCount = containersRequired(size.toUInt(), superBlock.blockSize)
        val blockAlloc = blockAllocator.allocateBlocks(requiredBlockCount)

        val inode = Ext2FsInode.create(
            blockMapper,
            blockAllocator,
            superBlock.blockSize,
            size.toUInt(),
            FsFileType.REGULAR_FILE,
            mode,
            blockAlloc.first,
            linkCount = 1,
            inlineDestination = null,
            deviceMajor = null,
            deviceMinor = null
        )

        val inodeNum = allocateInode(inode)

        val directoryData = Ext2FsDirectoryData(directory.inode, blockMapper)
        directoryData.appendDirectoryEntries(mapOf(Pair(name, inodeNum)))

        var consumed = 0L

        val buffer = blockAlloc.second
        val copyBuffer = ByteArray(superBlock.blockSize.toInt())

        // Data is copied up to one block at a time, and no read goes past size. The loop stops at
        // the end of the stream or once size bytes have been consumed.
        while (true) {
            // Each read asks for at most the bytes still owed. With a size of 1500, the first read
            // asks for 1024 and the next for 476. With a size of 0, the length is 0, and
            // InputStream.read then returns 0, which ends the loop.
            val read = data.read(copyBuffer, 0, minOf(copyBuffer.size.toLong(), size - consumed).toInt())
            if (read > 0) {
                buffer.putUByteArray(copyBuffer.copyOfRange(0, read).toUByteArray())
                consumed += read
            } else {
                break
            }

            if (consumed >= size) {
                break
            }
        }

        return Ext2FsFile(
            directory.path.getChild(name),
            this,
            inodeNum,
            inodeTable.readInode(inodeNum),
        )
    }

    /**
     * A new directory gets one data block and a size of one block. Its link count of 2 covers the
     * entry in its parent and its own ".", and the parent gains a link for the new "..".
     */
    override fun createDirectory(directory: Ext2FsFile, name: String, mode: FsFileMode): Ext2FsFile {
        if (directory.type != FsFileType.DIRECTORY) {
            throw IllegalArgumentException("${directory.path} is not a directory")
        }

        require(superBlock.freeInodeCount > 0u)

        val blockAlloc = blockAllocator.allocateBlocks(1u)

        val inodeBytes = Ext2FsInode.create(
            blockMapper,
            blockAllocator,
            superBlock.blockSize,
            superBlock.blockSize,
            FsFileType.DIRECTORY,
            mode,
            blockAlloc.first,
            linkCount = 2,
            inlineDestination = null,
            deviceMajor = null,
            deviceMinor = null
        )

        val inodeNum = allocateInode(inodeBytes)
        // The inode is read back from the table so that the directory data below works on the
        // stored inode.
        val inode = inodeTable.readInode(inodeNum)
        // This adds to the directory count of the group holding the new directory's inode.
        allocateDir(inodeNum)

        val parentDirectoryData = Ext2FsDirectoryData(directory.inode, blockMapper)
        parentDirectoryData.appendDirectoryEntries(mapOf(Pair(name, inodeNum)))

        val newDirectoryData = Ext2FsDirectoryData(inode, blockMapper)
        // "." and ".." are written into the new directory's own block after its name has been
        // added to the parent.
        newDirectoryData.appendDirectoryEntries(
            mapOf(
                Pair(".", inodeNum),
                Pair("..", directory.inodeNum)
            )
        )

        directory.inode.increaseLinkCount()

        return Ext2FsFile(
            directory.path.getChild(name),
            this,
            inodeNum,
            inode,
        )
    }

    override fun createSymbolicLink(
        directory: Ext2FsFile,
        name: String,
        destination: String,
        mode: FsFileMode
    ): Ext2FsFile {
        if (directory.type != FsFileType.DIRECTORY) {
            throw IllegalArgumentException("${directory.path} is not a directory")
        }

        require(superBlock.freeInodeCount > 0u)

        // Blank destinations are rejected. The size is the length of the destination in UTF-8
        // bytes, not in characters.
        require(destination.isNotBlank())

        val destinationBytes = destination.toByteArray(Charsets.UTF_8).toUByteArray()
        val size = destinationBytes.size.toUInt()

        // Short destinations are stored inline in the inode, longer ones in a data block
        val inodeNum = if (size <= Ext2FsInode.SYMBOLIC_LINK_INLINE_MAX_LENGTH) {
            val inode = Ext2FsInode.create(
                blockMapper,
                blockAllocator,
                superBlock.blockSize,
                size,
                FsFileType.SYMBOLIC_LINK,
                mode,
                blockNums = listOf(),
                linkCount = 1,
                inlineDestination = destination,
                deviceMajor = null,
                deviceMinor = null
            )
            allocateInode(inode)
        } else {
            val blockAlloc = blockAllocator.allocateBlocks(1u)

            val inode = Ext2FsInode.create(
                blockMapper,
                blockAllocator,
                superBlock.blockSize,
                size,
                FsFileType.SYMBOLIC_LINK,
                mode,
                blockAlloc.first,
                linkCount = 1,
                inlineDestination = destination,
                deviceMajor = null,
                deviceMinor = null
            )

            val inodeNumToReturn = allocateInode(inode)

            // The destination bytes go into the single allocated block after the inode has been
            // stored.
            blockAlloc.second.putUByteArray(destinationBytes)

            inodeNumToReturn
        }

        val directoryData = Ext2FsDirectoryData(directory.inode, blockMapper)
        directoryData.appendDirectoryEntries(mapOf(Pair(name, inodeNum)))

        return Ext2FsFile(
            directory.path.getChild(name),
            this,
            inodeNum,
            inodeTable.readInode(inodeNum),
        )
    }

    /**
     * toUByte keeps the bit pattern, so a major number of -1 is stored as 255.
     */
    override fun createBlockDevice(
        directory: Ext2FsFile,
        name: String,
        major: Byte,
        minor: Byte,
        mode: FsFileMode
    ) = createZeroDataFile(directory, name, FsFileType.BLOCK_DEVICE, mode, major.toUByte(), minor.toUByte())

    override fun createCharacterDevice(
        directory: Ext2FsFile,
        name: String,
        major: Byte,
        minor: Byte,
        mode: FsFileMode
    ) = createZeroDataFile(directory, name, FsFileType.CHARACTER_DEVICE, mode, major.toUByte(), minor.toUByte())

    override fun createFifo(directory: Ext2FsFile, name: String, mode: FsFileMode) =
        createZeroDataFile(directory, name, FsFileType.FIFO, mode, major = null, minor = null)

    override fun createSocket(directory: Ext2FsFile, name: String, mode: FsFileMode) =
        createZeroDataFile(directory, name, FsFileType.SOCKET, mode, major = null, minor = null)

    /**
     * Used for file types that have no data: no blocks are allocated and the size is 0. Only
     * devices pass major and minor numbers.
     */
    private fun createZeroDataFile(
        directory: Ext2FsFile,
        name: String,
        fileType: FsFileType,
        mode: FsFileMode,
        major: UByte?,
        minor: UByte?
    ): Ext2FsFile {
        if (directory.type != FsFileType.DIRECTORY) {
            throw IllegalArgumentException("${directory.path} is not a directory")
        }

        val inode = Ext2FsInode.create(
            blockMapper,
            blockAllocator,
            superBlock.blockSize,
            0u,
            fileType,
            mode,
            blockNums = listOf(),
            linkCount = 1,
            inlineDestination = null,
            deviceMajor = major,
            deviceMinor = minor
        )

        val inodeNum = allocateInode(inode)

        val directoryData = Ext2FsDirectoryData(directory.inode, blockMapper)
        directoryData.appendDirectoryEntries(mapOf(Pair(name, inodeNum)))

        return Ext2FsFile(
            directory.path.getChild(name),
            this,
            inodeNum,
            inodeTable.readInode(inodeNum),
        )
    }

    /**
     * The free inode counters in the primary and every backup super block drop by one, and the
     * lowest clear bit picks the inode. If bits 0 to 10 are set, bit 11 is chosen and becomes
     * inode 12. The descriptor of the group holding that inode is then updated, and the bytes are
     * written to the table.
     */
    private fun allocateInode(inodeBytes: UByteArray): Ext2FsInodeNumber {
        superBlock.consumeInode()
        superBlockBackups.forEach { superBlockBackup ->
            superBlockBackup.consumeInode()
        }

        val inodeBitNum = inodeBitmap.findFirstUnset()

        inodeBitmap.set(inodeBitNum)

        // Inode numbers start at 1
        val inodeNum = Ext2FsInodeNumber(inodeBitNum + 1u)

        val blockGroupDescriptor = blockGroupDescriptorTable.getBlockGroupDescriptor(
            superBlock.getBlockGroupNumForInode(inodeNum)
        )
        blockGroupDescriptor.consumeInode()

        inodeTable.writeInode(inodeNum, inodeBytes)

        return inodeNum
    }

    /**
     * This only updates the directory count of the group that holds the inode. The inode and the
     * block are allocated by the caller.
     */
    private fun allocateDir(inodeNum: Ext2FsInodeNumber) {
        val blockGroupDescriptor = blockGroupDescriptorTable.getBlockGroupDescriptor(
            superBlock.getBlockGroupNumForInode(inodeNum)
        )
        blockGroupDescriptor.consumeDir()
    }
}

/**
 * The layout uses these fixed sizes: 1024 / 128 gives 8 inodes per block, and 1024 / 32 gives 32
 * group descriptors per block. The 10 reserved inodes plus lost+found make the 11 used in a new
 * image.
 */
const val BLOCK_SIZE = 1024u
const val INODE_SIZE: UShort = 128u
const val BLOCK_GROUP_DESCRIPTOR_SIZE = 32u
const val RESERVED_INODE_COUNT = 10u

/**
 * One 1024-byte bitmap block has 8192 bits, which caps a group at 8192 blocks.
 */
private val MAX_BLOCK_COUNT_PER_GROUP = BLOCK_SIZE * 8u

fun createExt2FsImage(geometry: Ext2FsImageGeometry): Ext2FsImage {
    // Allocates a heap buffer of blockSize * blockCount bytes. The layout itself is computed with
    // BLOCK_SIZE.
    val buffer = ByteBuffer.allocate(geometry.blockSize * geometry.blockCount)
    return createExt2FsImage(buffer, geometry.inodeCount)
}

/**
 * Worked example used in the comments below: 20000 blocks and a minimum of 100 inodes give 3
 * groups and 120 inodes. Group 0 holds its super block at block 1, the descriptor table at 2, the
 * block bitmap at 3, the inode bitmap at 4, the inode table at blocks 5 to 9, root at 10 and
 * lost+found at 11.
 */
fun createExt2FsImage(byteBuffer: ByteBuffer, /*unsigned*/inodeMinCount: Int): Ext2FsImage {
    // Validate
    val buffer = SimpleUByteBuffer(byteBuffer)
    val bufferSize = buffer.size
    require(bufferSize % BLOCK_SIZE == 0u) {
        "Buffer size must be a multiple of $BLOCK_SIZE bytes"
    }

    // Compute available block capacity
    val blockCount = bufferSize / BLOCK_SIZE
    // The group count is rounded up, so 20000 blocks give ceil(20000 / 8192) = 3 groups.
    val blockGroupCount = containersRequired(blockCount, MAX_BLOCK_COUNT_PER_GROUP)

    // Extend inode count to fit block group count boundaries
    val inodesPerBlock = BLOCK_SIZE / INODE_SIZE
    // With 8 inodes per block and 3 groups, a minimum of 100 gives containersRequired(100, 24) =
    // 5, then 5 * 3 = 15 and 15 * 8 = 120 inodes. The result is at least inodeMinCount and always
    // a multiple of blockGroupCount * 8, so every group gets whole inode-table blocks. Each group
    // gets at least the 11 inodes that group 0 uses.
    val inodeCountRounded = containersRequired(maxOf(inodeMinCount.toUInt(), blockGroupCount * (RESERVED_INODE_COUNT + 1u)),
        blockGroupCount * inodesPerBlock) * blockGroupCount
    val inodeCount = inodeCountRounded * inodesPerBlock
    require(inodeCount % (blockGroupCount * inodesPerBlock) == 0u) {
        "Inode count must be a multiple of $inodesPerBlock"
    }

    // Compute negotiated metadata size
    val blockGroupDescriptorTableBlockCount =
        containersRequired(blockGroupCount * BLOCK_GROUP_DESCRIPTOR_SIZE, BLOCK_SIZE)
    // In the example, 120 inodes * 128 bytes / 1024 gives 15 inode table blocks, which is 5 per
    // group and 40 inodes per group.
    val inodeTableBlockCount = containersRequired(inodeCount * INODE_SIZE, BLOCK_SIZE)

    // Compute allocated metadata size
    val inodeTableBlockCountPerGroup = containersRequired(inodeTableBlockCount, blockGroupCount)
    val inodeCountPerGroup = inodeTableBlockCountPerGroup * inodesPerBlock
    // The 3 covers the super block, the block bitmap and the inode bitmap. In the example, 3 + 1
    // descriptor block + 5 inode table blocks gives 9 blocks per group, and group 0 uses 11.
    val overheadBlockCountPerGroup = 3u + blockGroupDescriptorTableBlockCount + inodeTableBlockCountPerGroup
    val usedBlockCountGroup0 = overheadBlockCountPerGroup +
            // Blocks used by root and lost+found directories
            2u
    var freeBlockCount = blockCount - 1u // Block 0 precedes the superblock
    freeBlockCount -= usedBlockCountGroup0
    // Each later group loses only its overhead. In the example, 20000 - 1 - 11 - 9 - 9 = 19970
    // free blocks.
    for (blockGroupNum in 1u until blockGroupCount) {
        freeBlockCount -= overheadBlockCountPerGroup
    }

    val usedInodeCount = RESERVED_INODE_COUNT + // Reserved inodes (including root)
            1u // /lost+found

    val freeInodeCount = inodeCount - usedInodeCount

    // Readers take a group's bitmap as blocksPerGroup / 8 bytes, so it must be a multiple of 8
    val blocksPerGroup = containersRequired(minOf(blockCount, MAX_BLOCK_COUNT_PER_GROUP), 8u) * 8u

    // Build the '0' superblock, written at 0x400
    val superBlockGroup0Bytes = Ext2FsSuperBlock.create(
        blockCount = blockCount,
        freeBlockCount = freeBlockCount,
        blocksPerGroup = blocksPerGroup,
        inodeCount = inodeCount,
        freeInodeCount = freeInodeCount,
        inodesPerGroup = inodeCountPerGroup,
        blockGroupNum = 0u
    )
    // A view over the new super block bytes, used for block size and group lookups before the
    // image exists.
    val superBlock = Ext2FsSuperBlock(SimpleUByteBuffer(superBlockGroup0Bytes))

    // Write root and lost+found directories
    val simpleBlockMapper = object : Ext2FsBlockMapper {
        override fun mapBlocks(startBlockNum: Ext2FsBlockNumber, count: UInt): UByteBuffer {
            val blockSize = superBlock.blockSize
            return SimpleUByteBuffer(blockSize * count)
        }
    }
    // Directories here receive their block numbers up front, so allocation has to fail loudly if
    // it is ever reached.
    val noopBlockAllocator = object : Ext2FsBlockAllocator {
        override fun allocateBlocks(count: UInt): Pair<List<Ext2FsBlockNumber>, UByteBuffer> {
            error("Can never happen")
        }
    }
    val rootDirectoryInodeNum = Ext2FsInodeNumber.ROOT_DIRECTORY
    // Root takes the first block after group 0's overhead: 1 + 9 = block 10 in the example.
    val rootDirectoryBlockNum = Ext2FsBlockNumber(1u + overheadBlockCountPerGroup) // +1 for block 0
    // A link count of 3 counts root's "." and "..", plus the ".." in lost+found.
    val rootDirectoryInode = Ext2FsInode.create(
        simpleBlockMapper,
        noopBlockAllocator,
        BLOCK_SIZE,
        BLOCK_SIZE,
        FsFileType.DIRECTORY,
        FsFileMode.RX, // Admin no write, User/Other no write
        listOf(rootDirectoryBlockNum),
        3,
        null,
        null,
        null
    )

    val lostFoundDirectoryInodeNum = Ext2FsInodeNumber.LOST_FOUND_DIRECTORY
    val lostFoundDirectoryBlockNum = Ext2FsBlockNumber(rootDirectoryBlockNum.value + 1u)
    val lostFoundDirectoryInode = Ext2FsInode.create(
        simpleBlockMapper,
        noopBlockAllocator,
        BLOCK_SIZE,
        BLOCK_SIZE,
        FsFileType.DIRECTORY,
        FsFileMode.RX, // Admin no write, User/Other no write
        listOf(lostFoundDirectoryBlockNum),
        2,
        null,
        null,
        null
    )

    // Write inode table
    val inodeTableBuffers = (0u until blockGroupCount).map {
        // One scratch table per group. Only group 0's table is copied into the image below, and
        // the two inodes written here are stored in it.
        SimpleUByteBuffer(inodeTableBlockCountPerGroup * superBlock.blockSize)
    }
    val inodeTable = Ext2FsInodeTable(CompositeUByteBuffer(inodeTableBuffers), superBlock, simpleBlockMapper, noopBlockAllocator)
    inodeTable.writeInode(rootDirectoryInodeNum, rootDirectoryInode)
    inodeTable.writeInode(lostFoundDirectoryInodeNum, lostFoundDirectoryInode)

    // Write root directory data
    val rootDirectoryData = Ext2FsDirectoryData(inodeTable.readInode(rootDirectoryInodeNum), simpleBlockMapper)
    // The entries are written through the inode read back from the table, into the scratch block
    // from simpleBlockMapper.
    rootDirectoryData.appendDirectoryEntries(
        mapOf(
            "." to rootDirectoryInodeNum,
            ".." to rootDirectoryInodeNum,
            "lost+found" to lostFoundDirectoryInodeNum
        )
    )

    // Write lost+found directory data
    val lostFoundDirectoryData = Ext2FsDirectoryData(inodeTable.readInode(lostFoundDirectoryInodeNum), simpleBlockMapper)
    lostFoundDirectoryData.appendDirectoryEntries(
        mapOf("." to lostFoundDirectoryInodeNum, ".." to rootDirectoryInodeNum)
    )

    // Constant block group0 metadata information
    val usedInodeCountGroup0 = RESERVED_INODE_COUNT + // Reserved inodes (including root)
            1u // /lost+found
    val usedDirCountGroup0 = 2u

    // Write block group descriptor table
    val blockGroupDescriptorTableBuffer =
        SimpleUByteBuffer(superBlock.blockSize * blockGroupDescriptorTableBlockCount)
    val blockGroupDescriptorTable = Ext2FsBlockGroupDescriptorTable(blockGroupDescriptorTableBuffer, superBlock)

    // Group 0 records its overhead plus the two directory blocks, 11 inodes and 2 directories.
    // Later groups record only their overhead.
    blockGroupDescriptorTable.addBlockGroupDescriptor(
        blockGroupNum = 0u,
        usedBlockCount = usedBlockCountGroup0,
        usedInodeCount = usedInodeCountGroup0,
        usedDirCount = usedDirCountGroup0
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
    // Each group's bitmaps are built in a 1-block scratch buffer. Group 0 sets block bits 0 to 10
    // and inode bits 0 to 10 in the example, and later groups set bits 0 to 8 for their overhead.
    for (blockGroupNum in 0u until blockGroupCount) {
        val blockGroupBlockBitmapBuffer = SimpleUByteBuffer(superBlock.blockSize) // 1 block in size
        val blockGroupInodeBitmapBuffer = SimpleUByteBuffer(superBlock.blockSize) // 1 block in size
        val blockGroupBlockBitmap = Bitmap(blockGroupBlockBitmapBuffer)
        val blockGroupInodeBitmap = Bitmap(blockGroupInodeBitmapBuffer)

        if (blockGroupNum == 0u) {
            // Mark block/inode bitmaps for block group 0
            for (bitNum in 0u until usedBlockCountGroup0) blockGroupBlockBitmap.set(bitNum)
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

    // Group 0 is written at fixed places: the super block at byte 1024 (block 1), the descriptor
    // table at block 2, and the bitmaps and inode table right after it. With one descriptor block,
    // these are blocks 3, 4 and 5.
    buffer.putUByteArray(Ext2FsSuperBlock.SUPERBLOCK_OFFSET.toUInt(), superBlockGroup0Bytes)
    writeBlocks(buffer, Ext2FsBlockNumber(2u), blockGroupDescriptorTableBuffer.toUByteArray())
    writeBlocks(buffer, Ext2FsBlockNumber(2u + blockGroupDescriptorTableBlockCount), blockGroupBlockBitmaps[0])
    writeBlocks(buffer, Ext2FsBlockNumber(3u + blockGroupDescriptorTableBlockCount), blockGroupInodeBitmaps[0])
    writeBlocks(buffer, Ext2FsBlockNumber(4u + blockGroupDescriptorTableBlockCount), inodeTableBuffers[0].toUByteArray())
    writeBlocks(buffer, rootDirectoryBlockNum, rootDirectoryData.toUByteArray())
    writeBlocks(buffer, lostFoundDirectoryBlockNum, lostFoundDirectoryData.toUByteArray())

    // Every group after 0 gets its own superblock and descriptor table copy, matching the overhead
    // subtracted per group above.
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
                blocksPerGroup = blocksPerGroup,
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

    // The image is opened from byteBuffer, so every table is read again from the bytes just
    // written.
    return Ext2FsImage(byteBuffer)
}

/**
 * Estimates the blocks and inodes for the given files by mirroring the layout rules of
 * createExt2FsImage. dirs maps each directory path to its set of entry names, and the set drops
 * duplicate names.
 */
fun computeIdealExt2FsImageGeometry(files: List<FsFile>): Ext2FsImageGeometry {
    val dirs = mutableMapOf<String, MutableSet<String>>()
    var inodeCount = RESERVED_INODE_COUNT + // Reserved inodes (including root)
            1u // /lost+found

    var dataBlocks = 0u
    val blockSize = BLOCK_SIZE

    // The first time a directory is seen, its "." and ".." are seeded. The set is stored before
    // the recursive calls, so those calls only add the names.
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

    // Root and lost+found exist in every image, so they are counted before any listed file.
    addDirEntry("/", ".")
    addDirEntry("/", "lost+found")
    addDirEntry("/lost+found", ".")

    for (file in files) {
        var filePath = file.path
        // This walks up to "/" and records each ancestor's name in its parent. Only the listed
        // file itself adds an inode, below.
        while (true) {
            val parentPath = filePath.parent
            addDirEntry(parentPath.absolutePath, filePath.name)
            filePath = parentPath
            if (filePath.absolutePath == "/") break
        }

        inodeCount++

        if (file.type == FsFileType.SYMBOLIC_LINK) {
            // The !! throws for a link without a destination. toByteArray encodes as UTF-8,
            // matching how createSymbolicLink measures the destination.
            val destination = file.destination!!
            val bytes = destination.toByteArray()
            if (bytes.size.toUInt() > Ext2FsInode.SYMBOLIC_LINK_INLINE_MAX_LENGTH) {
                dataBlocks++
            }
        }

        if (file.type == FsFileType.REGULAR_FILE) {
            // This includes the indirect pointer blocks that a large file needs.
            dataBlocks += regularFileDataBlockUsage(blockSize, file.size)
        }

        // An empty directory still holds "." and "..".
        if (file.type == FsFileType.DIRECTORY) {
            addDirEntry(file.path.absolutePath, ".")
        }
    }

    for (entries in dirs.values) {
        var usage = 0u

        for (entry in entries) {
            // Each entry is counted as its 8-byte header plus the name, padded to a 4-byte
            // boundary. For example, "." counts 12 bytes and "lost+found" counts 20. As in
            // Ext2FsDirectoryData, an entry that would leave less than 12 bytes, a padding entry,
            // in its block starts the next one.
            val bytes = entry.encodeToByteArray()
            val length = containersRequired(8u + bytes.size.toUInt(), 4u) * 4u
            // For example, if usage is 1010 and the entry needs 12 bytes, 1010 + 12 + 12 = 1034 >
            // 1024, so usage first jumps to 1024.
            if (usage % blockSize + length + 12u > blockSize) {
                usage += blockSize - usage % blockSize
            }
            usage += length
        }

        // Every directory holds at least ".", so each costs at least one block, plus the pointer
        // blocks of a directory past 12 blocks.
        dataBlocks += regularFileDataBlockUsage(blockSize, usage.toLong())
    }

    // For example, 13 inodes need ceil(13 * 128 / 1024) = 2 inode table blocks.
    val inodeTableBlockCount = containersRequired(inodeCount * INODE_SIZE, blockSize)
    val inodeBitmapBlockCount = containersRequired(inodeCount, blockSize * 8u)

    // A first guess at the space to be mapped, used only to set the starting group count.
    val blockBitmapBlockCount =
        containersRequired(
            dataBlocks + inodeTableBlockCount + inodeBitmapBlockCount + 3u,
            blockSize * 8u
        )

    // Starts one below the larger bitmap count so that the loop's first increment tries that
    // count. Both counts are at least 1, so the subtraction cannot drop below zero.
    var blockGroupCount = maxOf(inodeBitmapBlockCount, blockBitmapBlockCount) - 1u
    var blockCount: UInt

    // Adds groups until blockCount fits in blockGroupCount groups of 8192 blocks. For 20 data
    // blocks and 13 inodes: 1 group, 2 inode table blocks, and 20 + 2 + 1 * (1 + 3) + 1 = 27
    // blocks; ceil(27 / 8192) = 1, so the loop stops.
    do {
        blockGroupCount++

        // As in createExt2FsImage, each group gets at least the 11 inodes that group 0 uses.
        val adjustedInodeTableBlockCount = (containersRequired(maxOf(inodeTableBlockCount,
            containersRequired(blockGroupCount * (RESERVED_INODE_COUNT + 1u) * INODE_SIZE, blockSize)), blockGroupCount) * blockGroupCount)

        val blockGroupDescriptorTableBlockCount =
            containersRequired(blockGroupCount * BLOCK_GROUP_DESCRIPTOR_SIZE, BLOCK_SIZE)

        // Each group is charged for its descriptor table copy, a super block and two bitmaps, plus
        // 1 block for block 0.
        blockCount = dataBlocks + adjustedInodeTableBlockCount +
                blockGroupCount * (blockGroupDescriptorTableBlockCount + 3u) + 1u
    } while (containersRequired(blockCount, blockSize * 8u) < blockGroupCount)

    // The inode count is returned without rounding; createExt2FsImage rounds it up to fit its
    // groups.
    return Ext2FsImageGeometry(blockSize.toInt(), blockCount.toInt(), inodeCount.toInt())
}

// Number of containers of containerSize needed to hold itemSize, rounded up
fun containersRequired(itemSize: UInt, containerSize: UInt): UInt =
    (itemSize + (containerSize - 1u)) / containerSize

/**
 * Block numbers become byte offsets with BLOCK_SIZE, so block 3 starts at byte 3072.
 */
private fun writeBlocks(buffer: SimpleUByteBuffer, startBlockNum: Ext2FsBlockNumber, data: UByteArray) =
    buffer.putUByteArray(BLOCK_SIZE * startBlockNum.value, data)

/**
 * Counts data blocks plus pointer blocks: 12 direct blocks, then single, double and triple
 * indirect trees with blockSize / 4 pointers per block. A size of 13312 with 1024-byte blocks
 * gives 12 direct blocks, 1 indirect block and 1 more data block, 14 in all. A size of 0 or below
 * gives 0.
 */
private fun regularFileDataBlockUsage(blockSize: UInt, size: Long): UInt {
    var usage = 0u
    var remaining = size

    fun addDirectBlocks(slotCount: UInt) {
        var freeSlots = slotCount
        while (remaining > 0 && freeSlots > 0u) {
            usage++
            remaining -= blockSize.toInt()
            freeSlots--
        }
    }

    // Each indirect block costs one block itself and then holds up to blockSize / 4 data blocks,
    // 256 with 1024-byte blocks.
    fun addIndirectBlocks(slotCount: UInt) {
        var freeSlots = slotCount
        while (remaining > 0 && freeSlots > 0u) {
            usage++
            freeSlots--
            addDirectBlocks(blockSize / 4u)
        }
    }

    fun addDoubleIndirectBlocks(slotCount: UInt) {
        var freeSlots = slotCount
        while (remaining > 0 && freeSlots > 0u) {
            usage++
            freeSlots--
            addIndirectBlocks(blockSize / 4u)
        }
    }

    fun addTripleIndirectBlocks(slotCount: UInt) {
        var freeSlots = slotCount
        while (remaining > 0 && freeSlots > 0u) {
            usage++
            freeSlots--
            addDoubleIndirectBlocks(blockSize / 4u)
        }
    }

    // The indirect levels are used only once the level before is full, so small files never pay
    // for pointer blocks.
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
