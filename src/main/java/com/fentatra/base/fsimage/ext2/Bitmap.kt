/*
 * Treats a byte buffer as a bit array, bit n living in byte n/8 at position n%8 counted from the
 * least significant bit; bits can be set and read but never cleared here.
 */
package com.fentatra.base.fsimage.ext2

class Bitmap(private val buffer: UByteBuffer) {

    val bitCount = buffer.size * 8u
    private var firstUnset = 0u

    fun set(bitNum: UInt) {
        if (bitNum >= bitCount) throw IllegalArgumentException("Bit $bitNum is beyond bitmap capacity ($bitCount)")

        // Example: bit 10 maps to byte 1 with mask 0x04.
        val byteNum = bitNum / 8u
        val bitNumInByte = bitNum % 8u
        val current = buffer.getUByte(byteNum)
        val mask = (1u shl bitNumInByte.toInt()).toUByte()
        this.buffer.putUByte(byteNum, current or mask)
    }

    operator fun get(bitNum: UInt): Boolean {
        if (bitNum >= bitCount) throw IllegalArgumentException("Bit $bitNum is beyond bitmap capacity ($bitCount)")

        val byteNum = bitNum / 8u
        val bitNumInByte = bitNum % 8u
        val current = buffer.getUByte(byteNum)
        val mask = (1u shl bitNumInByte.toInt()).toUByte()
        return (current and mask) != 0u.toUByte()
    }

    fun findFirstUnset(): UInt {
        // The scan resumes at the index last returned, so repeated calls skip bits already found
        // set; it throws once no clear bit remains.
        for (i in firstUnset until bitCount) {
            if (!get(i)) {
                firstUnset = i
                return firstUnset
            }
        }

        throw IllegalArgumentException("All bits are set")
    }

    /**
     * A start at or past bitCount sets nothing.
     */
    fun padFrom(startBitNum: UInt) {
        for (i in startBitNum until bitCount) set(i)
    }
}
