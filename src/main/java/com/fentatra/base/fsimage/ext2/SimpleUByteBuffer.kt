/*
 * Gives unsigned, little-endian access to a window of a ByteBuffer, set by a start offset and a
 * size. Indexed methods add start to the index and leave the position alone. Methods without an
 * index read or write at the buffer position and advance it. Views from getView share the bytes
 * but keep their own position.
 */
package com.fentatra.base.fsimage.ext2

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * start is the window's absolute offset in the backing bytes, and size is its length in bytes.
 */
class SimpleUByteBuffer private constructor(byteBuffer: ByteBuffer, private val start: UInt, override val size: UInt) : UByteBuffer {

    constructor(byteBuffer: ByteBuffer) : this(byteBuffer, 0u, byteBuffer.capacity().toUInt())

    internal constructor(uByteArray: UByteArray) : this(ByteBuffer.wrap(ByteArray(uByteArray.size) { uByteArray[it].toByte() }))

    internal constructor(size: UInt) : this(ByteBuffer.allocate(size.toInt()), 0u, size)

    /**
     * The duplicate shares content but has its own position and byte order, so the caller's buffer
     * is not disturbed. Little-endian order stores the short 0x0102 as bytes 0x02 then 0x01.
     */
    private val buffer: ByteBuffer = byteBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)

    init {
        require(start + size <= byteBuffer.capacity().toUInt())

        // Reads and writes without an index begin at the window's first byte.
        this.buffer.position(this.start.toInt())
    }

    override fun getView(viewStart: UInt, viewSize: UInt): UByteBuffer {
        // viewStart is relative to this window, so offsets add up: a view at 8 inside a view at 16
        // starts at absolute byte 24.
        require(viewStart + viewSize <= size)
        return SimpleUByteBuffer(buffer, this.start + viewStart, viewSize)
    }

    /**
     * Counts the bytes left before the window end. For example, start 16, size 10 and position 20
     * give 10 - 4 = 6.
     */
    override fun remaining(): UInt = size - (buffer.position().toUInt() - start)

    override fun toUByteArray() = getUByteArray(0u, size)

    override fun getUByteArray(index: UInt, size: UInt): UByteArray {
        return UByteArray(size.toInt()) { getUByte(index + it.toUInt()) }
    }

    override fun putUByteArray(index: UInt, value: UByteArray) {
        for (i in value.indices.map { it.toUInt() }) putUByte(index + i, value[i.toInt()])
    }

    override fun getUByteArray(size: UInt) = UByteArray(size.toInt()) { getUByte() }

    override fun putUByteArray(value: UByteArray) {
        buffer.put(
            ByteArray(value.size) {
                value[it].toByte()
            }
        )
    }

    override fun getUByte(): UByte = buffer.get().toUByte()

    override fun putUByte(value: UByte) { buffer.put(value.toByte()) }

    override fun getUByte(index: UInt): UByte = buffer.get((start + index).toInt()).toUByte()

    override fun putUByte(index: UInt, value: UByte) { buffer.put((start + index).toInt(), value.toByte()) }

    override fun getUShort(): UShort = buffer.short.toUShort()

    override fun putUShort(value: UShort) { buffer.putShort(value.toShort()) }

    override fun getUShort(index: UInt): UShort = buffer.getShort((start + index).toInt()).toUShort()

    override fun putUShort(index: UInt, value: UShort) { buffer.putShort((start + index).toInt(), value.toShort()) }

    override fun getUInt(): UInt = buffer.int.toUInt()

    override fun putUInt(value: UInt) { buffer.putInt(value.toInt()) }

    override fun getUInt(index: UInt) = buffer.getInt((start + index).toInt()).toUInt()

    override fun putUInt(index: UInt, value: UInt) { buffer.putInt((start + index).toInt(), value.toInt()) }

}
