/*
 * Presents a list of byte buffers as one contiguous address space, windowed to bufferSize bytes
 * beginning at absolute offset start. Indexed accesses map a window index to the owning buffer
 * through a binary search over each buffer's cumulative offset range and pass the translated index
 * down. Relative accesses use and advance a private position that starts at zero for every
 * instance. Views reuse the same underlying buffers, so writes through a view reach the originals.
 */
package com.fentatra.base.fsimage.ext2

class CompositeUByteBuffer private constructor(
    private val buffers: List<UByteBuffer>,
    private val start: UInt,
    private val bufferSize: UInt,
) : UByteBuffer {

    /**
     * The public form covers every byte of every buffer, starting at offset 0.
     */
    constructor(buffers: List<UByteBuffer>) : this(buffers, 0u, buffers.sumOf(UByteBuffer::size))

    private var indexes = 0u
    /**
     * Absolute offset range of each buffer; sizes 4 and 6 give 0..3 and 4..9.
     */
    private val startIndexes = buffers.map {
        val startIndex = indexes
        indexes += it.size
        startIndex until startIndex + it.size
    }
    private var position = 0u

    init {
        // The window must fit inside the combined buffers.
        require(start + size <= buffers.sumOf(UByteBuffer::size))
    }

    override val size: UInt
        get() = bufferSize

    override fun remaining(): UInt {
        return size - position
    }

    override fun getView(viewStart: UInt, viewSize: UInt): UByteBuffer {
        require(viewStart + viewSize <= size)
        // viewStart is relative to this window, so adding start lets nested views compose.
        return CompositeUByteBuffer(buffers, start + viewStart, viewSize)
    }

    override fun toUByteArray(): UByteArray {
        return getUByteArray(0u, bufferSize)
    }

    override fun getUByteArray(index: UInt, size: UInt): UByteArray {
        return UByteArray(size.toInt()) { i -> getUByte(index + i.toUInt()) }
    }

    /**
     * Copies chunk by chunk across buffer boundaries, each pass taking the smaller of the bytes
     * still wanted and the bytes left in the current buffer; with sizes 4 and 6, position 2 and
     * size 5, it takes 2 bytes from the first buffer, then 3 from the second.
     */
    override fun getUByteArray(size: UInt): UByteArray {
        val result = UByteArray(size.toInt())
        var processed = 0u

        do {
            val (bufStart, buf) = findBuffer(position)
            val bufIndex = start + position - bufStart
            val buffered = minOf(size - processed, buf.size - bufIndex)
            val buffer = buf.getUByteArray(bufIndex, buffered)
            buffer.copyInto(result, processed.toInt())
            processed += buffered
            position += buffered
        } while (processed < size)
        return result
    }

    override fun putUByteArray(index: UInt, value: UByteArray) {
        for ((i, b) in value.withIndex()) {
            putUByte(index + i.toUInt(), b)
        }
    }

    /**
     * Writes in the same chunked way, slicing the source array per buffer and advancing position
     * by each chunk.
     */
    override fun putUByteArray(value: UByteArray) {
        var processed = 0

        while (true) {
            val (bufStart, buf) = findBuffer(position)
            val bufIndex = start + position - bufStart
            val buffered = minOf(value.size - processed, (buf.size - bufIndex).toInt())
            buf.putUByteArray(bufIndex, value.sliceArray(processed until processed + buffered))
            processed += buffered
            position += buffered.toUInt()
            if (processed >= value.size) return
        }
    }

    override fun getUByte(): UByte {
        val b = getUByte(position)
        position += UByte.SIZE_BYTES.toUInt()
        return b
    }

    override fun getUByte(index: UInt): UByte {
        val (bufStart, buf) = findBuffer(index)
        return buf.getUByte(start + index - bufStart)
    }

    override fun putUByte(value: UByte) {
        putUByte(position, value)
        position += UByte.SIZE_BYTES.toUInt()
    }

    override fun putUByte(index: UInt, value: UByte) {
        val (bufStart, buf) = findBuffer(index)
        buf.putUByte(start + index - bufStart, value)
    }

    override fun getUShort(): UShort {
        val u = getUShort(position)
        position += UShort.SIZE_BYTES.toUInt()
        return u
    }

    /**
     * The whole value is delegated to the buffer holding its first byte, so a value whose bytes
     * span two buffers is not stitched together here.
     */
    override fun getUShort(index: UInt): UShort {
        val (bufStart, buf) = findBuffer(index)
        return buf.getUShort(start + index - bufStart)
    }

    override fun putUShort(value: UShort) {
        putUShort(position, value)
        position += UShort.SIZE_BYTES.toUInt()
    }

    override fun putUShort(index: UInt, value: UShort) {
        val (bufStart, buf) = findBuffer(index)
        buf.putUShort(start + index - bufStart, value)
    }

    override fun getUInt(): UInt {
        val u = getUInt(position)
        position += UInt.SIZE_BYTES.toUInt()
        return u
    }

    override fun getUInt(index: UInt): UInt {
        val (bufStart, buf) = findBuffer(index)
        return buf.getUInt(start + index - bufStart)
    }

    override fun putUInt(value: UInt) {
        putUInt(position, value)
        position += UInt.SIZE_BYTES.toUInt()
    }

    override fun putUInt(index: UInt, value: UInt) {
        val (bufStart, buf) = findBuffer(index)
        buf.putUInt(start + index - bufStart, value)
    }

    /**
     * Returns the owning buffer with its absolute start offset, which callers subtract from start
     * + index to get the local index.
     */
    private fun findBuffer(index: UInt): Pair<UInt, UByteBuffer> {
        if (index >= size) throw IllegalArgumentException("Byte $index is beyond buffer capacity ($size)")
        val startIndex = start + index
        // The comparator yields 0 when a range contains the offset and otherwise compares the
        // range start, steering the search toward it.
        val i = startIndexes.binarySearch {
            if (startIndex in it) 0 else it.first.compareTo(startIndex)
        }
        return startIndexes[i].first to buffers[i]
    }
}
