package com.fentatra.base.fsimage.ext2

/*
 * This class can be used in two passes: 1) To read an existing directory and its entries, 2) To append new entries
 * after the existing ones. Reading and appending at the same time is not supported.
 *
 * The directory data is accessed through a CompositeUByteBuffer backed by all blocks of the directory inode. When an
 * entry to be appended needs more space than the blocks can hold, the inode gets one more block and the buffer gets
 * remapped.
 */
class Ext2FsDirectoryData(private val directoryInode: Ext2FsInode, private val blockMapper: Ext2FsBlockMapper) {

    /**
     * Maps every block the inode holds at construction; appending may later swap in a larger
     * mapping.
     */
    private var buffer: UByteBuffer = remapBuffer()

    /**
     * Where the last entry before the append position starts, so that its record can be made to
     * span to the end of its block.
     */
    private var lastEntryStart = 0u

    private fun remapBuffer() : CompositeUByteBuffer {
        return CompositeUByteBuffer(
            directoryInode.blockNums.map({ blockNum -> blockMapper.mapBlocks(blockNum, 1u) })
        )
    }

    fun listDirectoryEntries(): Map<String, Ext2FsInodeNumber> {
        var position = 0u
        val entries: MutableMap<String, Ext2FsInodeNumber> = LinkedHashMap()

        // A zero inode number ends the listing, so nothing after the padding entry is read.
        do {
            val entryStart = position
            val inodeNum = buffer.getUInt(position)
            position += 4u

            if (inodeNum != 0u) {
                val entryLength = buffer.getUShort(position)
                position += 2u
                val nameLength = buffer.getUByte(position)
                position += 1u
                require(entryLength.toUInt() >= 8u + nameLength.toUInt()
                        && entryStart + entryLength.toUInt() <= buffer.size) {
                    "Invalid directory entry at position $entryStart"
                }
                // TODO Take the file type into account where revision >= 1 and the INCOMPAT_FILETYPE flag is set
                position += 1u
                // Kotlin decodes these bytes as UTF-8, the same charset createDirectoryEntry
                // writes with.
                val name = String(buffer.getUByteArray(position, nameLength.toUInt()).toByteArray())
                // LinkedHashMap keeps on-disk order; a repeated name keeps only its later inode.
                entries[name] = Ext2FsInodeNumber(inodeNum)
                // The 8 header bytes are already consumed, so this skips the name and its padding
                // to the next entry.
                position += entryLength - 8u
            }
        } while (inodeNum != 0u && position < buffer.size)

        return entries
    }

    fun appendDirectoryEntries(entries: Map<String, Ext2FsInodeNumber>) {
        // Starts at the zero-inode padding entry, so new entries overwrite it, or at the end of the
        // data when the last entry spans to it.
        var position = findAppendPosition()

        for (entry in entries) {
            position += createDirectoryEntry(position, entry.key, entry.value.value)
        }

        createPaddingEntry(position)
    }

    private fun findAppendPosition(): UInt {
        var position = 0u
        var inodeNum: UInt

        do {
            inodeNum = buffer.getUInt(position)

            if (inodeNum != 0u) {
                val entryLength = buffer.getUShort(position + 4u)
                require(entryLength.toUInt() >= 8u && position + entryLength.toUInt() <= buffer.size) {
                    "Invalid directory entry at position $position"
                }
                lastEntryStart = position
                position += entryLength
            }
        } while (inodeNum != 0u && position < buffer.size);

        return position
    }

    private fun createDirectoryEntry(position: UInt, fileName: String, inodeNum: UInt): UInt {
        val nameBytes = fileName.toByteArray(charset = Charsets.UTF_8).toUByteArray()
        val nameLength = nameBytes.size.toUByte()
        val dataLength = 8u + nameLength
        // Record lengths stay multiples of 4, keeping each following entry 4-byte aligned.
        val entryLength = containersRequired(dataLength, 4u) * 4u

        // An entry never straddles two blocks, and it leaves room for a padding entry after it, of
        // 12 bytes at least, the shortest record that readers accept. Otherwise the record of the
        // entry before it spans to the end of the last block, and the entry starts the one block
        // added, after which the buffer is rebuilt over all blocks.
        var start = position
        if (position + entryLength + 12u > buffer.size) {
            buffer.putUShort(lastEntryStart + 4u, (buffer.size - lastEntryStart).toUShort())
            start = buffer.size
            directoryInode.increaseBlockCount()
            buffer = remapBuffer()
        }

        buffer.putUInt(start, inodeNum)
        buffer.putUShort(start + 4u, entryLength.toUShort())
        buffer.putUByte(start + 6u, nameLength)
        buffer.putUByte(start + 7u, 0u)
        buffer.putUByteArray(start + 8u, nameBytes)

        // Zeroes the alignment bytes after the name.
        var i = 8u + nameLength

        while (i < entryLength) {
            buffer.putUByte(start + i, 0u)
            i++
        }

        lastEntryStart = start
        // The bytes that the entry takes from position, with the rest of a block skipped before it.
        return start - position + entryLength
    }

    private fun createPaddingEntry(position: UInt) {
        // The padding spans to the buffer end so record lengths cover all directory data; its zero
        // inode stops later scans.
        val entryLength = buffer.size - position

        require(entryLength > 0u)

        buffer.putUInt(position, 0u)
        buffer.putUShort(position + 4u, entryLength.toUShort())
        // Clears name length and file type together.
        buffer.putUShort(position + 6u, 0u)
    }

    fun toUByteArray() : UByteArray {
        return buffer.toUByteArray()
    }

}
