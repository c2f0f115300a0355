/*
 * Declares unsigned byte, short and int access to a sized byte region. Each width has a form that
 * uses and advances a current position and a form that takes an index, and views can be taken of
 * sub-ranges.
 */
package com.fentatra.base.fsimage.ext2

interface UByteBuffer {
    val size: UInt

    fun getView(viewStart: UInt, viewSize: UInt): UByteBuffer

    fun remaining(): UInt

    fun toUByteArray(): UByteArray

    fun getUByteArray(index: UInt, size: UInt): UByteArray

    fun putUByteArray(index: UInt, value: UByteArray)

    fun getUByteArray(size: UInt): UByteArray

    fun putUByteArray(value: UByteArray)

    fun getUByte(): UByte
    fun putUByte(value: UByte)
    fun getUByte(index: UInt): UByte
    fun putUByte(index: UInt, value: UByte)

    fun getUShort(): UShort
    fun putUShort(value: UShort)
    fun getUShort(index: UInt): UShort
    fun putUShort(index: UInt, value: UShort)

    fun getUInt(): UInt
    fun putUInt(value: UInt)
    fun getUInt(index: UInt): UInt
    fun putUInt(index: UInt, value: UInt)
}
