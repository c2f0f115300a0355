/*
 * Converts between the 16-bit ext2 inode mode word and the pair of FsFileType and FsFileMode. The
 * four high bits hold a file-type code, and the twelve low bits hold the set-id, sticky and
 * read/write/execute flags. create packs a type and flags into the word, and the fileType and
 * fileMode getters unpack it with the same constants.
 */
package com.fentatra.base.fsimage.ext2

import com.fentatra.base.fsimage.FsFileMode
import com.fentatra.base.fsimage.FsFileType

/**
 * Represents type and permissions of an INode.
 */
@JvmInline
value class Ext2FsInodeMode(val mode: UShort) {
    /**
     * The type constants are multi-bit codes in bits 12 to 15, not single flags: SOCKET 0xC000
     * contains the bits of REGULAR_FILE and DIRECTORY, and SYMBOLIC_LINK 0xA000 contains those of
     * REGULAR_FILE and CHARACTER_DEVICE. The permission constants are one bit each.
     */
    companion object {
        private const val MASK_SOCKET: UShort = 0xC0_00u
        private const val MASK_SYMBOLIC_LINK: UShort = 0xA0_00u
        private const val MASK_REGULAR_FILE: UShort = 0x80_00u
        private const val MASK_BLOCK_DEVICE: UShort = 0x60_00u
        private const val MASK_DIRECTORY: UShort = 0x40_00u
        private const val MASK_CHARACTER_DEVICE: UShort = 0x20_00u
        private const val MASK_FIFO: UShort = 0x10_00u
        private const val MASK_SUID: UShort = 0x08_00u
        private const val MASK_SGID: UShort = 0x04_00u
        private const val MASK_SVTX: UShort = 0x02_00u
        private const val MASK_RUSR: UShort = 0x01_00u
        private const val MASK_WUSR: UShort = 0x00_80u
        private const val MASK_XUSR: UShort = 0x00_40u
        private const val MASK_RGRP: UShort = 0x00_20u
        private const val MASK_WGRP: UShort = 0x00_10u
        private const val MASK_XGRP: UShort = 0x00_08u
        private const val MASK_ROTH: UShort = 0x00_04u
        private const val MASK_WOTH: UShort = 0x00_02u
        private const val MASK_XOTH: UShort = 0x00_01u

        /**
         * Starts from the type code and ORs in each flag that is true. Permission bits never
         * overlap type bits, so the order of the ifs does not matter. Example: DIRECTORY with
         * rusr, wusr, xusr, rgrp, xgrp, roth and xoth gives 0x4000 or 0x01ED = 0x41ED.
         */
        fun create(fileType: FsFileType, fileMode: FsFileMode): Ext2FsInodeMode {
            var inodeMode: UShort = when (fileType) {
                FsFileType.SOCKET -> MASK_SOCKET
                FsFileType.SYMBOLIC_LINK -> MASK_SYMBOLIC_LINK
                FsFileType.REGULAR_FILE -> MASK_REGULAR_FILE
                FsFileType.BLOCK_DEVICE -> MASK_BLOCK_DEVICE
                FsFileType.DIRECTORY -> MASK_DIRECTORY
                FsFileType.CHARACTER_DEVICE -> MASK_CHARACTER_DEVICE
                FsFileType.FIFO -> MASK_FIFO
            }
            if (fileMode.suid) {
                inodeMode = inodeMode or MASK_SUID
            }
            if (fileMode.sgid) {
                inodeMode = inodeMode or MASK_SGID
            }
            if (fileMode.svtx) {
                inodeMode = inodeMode or MASK_SVTX
            }
            if (fileMode.rusr) {
                inodeMode = inodeMode or MASK_RUSR
            }
            if (fileMode.wusr) {
                inodeMode = inodeMode or MASK_WUSR
            }
            if (fileMode.xusr) {
                inodeMode = inodeMode or MASK_XUSR
            }
            if (fileMode.rgrp) {
                inodeMode = inodeMode or MASK_RGRP
            }
            if (fileMode.wgrp) {
                inodeMode = inodeMode or MASK_WGRP
            }
            if (fileMode.xgrp) {
                inodeMode = inodeMode or MASK_XGRP
            }
            if (fileMode.roth) {
                inodeMode = inodeMode or MASK_ROTH
            }
            if (fileMode.woth) {
                inodeMode = inodeMode or MASK_WOTH
            }
            if (fileMode.xoth) {
                inodeMode = inodeMode or MASK_XOTH
            }
            return Ext2FsInodeMode(inodeMode)
        }
    }

    /**
     * Each case requires every bit of a type code, so wider codes must be tested first; 0xC000
     * would also pass the REGULAR_FILE and DIRECTORY tests. Trace for 0x41ED: and 0xC000, 0xA000,
     * 0x8000 and 0x6000 all fail, then and 0x4000 matches DIRECTORY. It throws only when bits 12
     * to 15 are all zero, because any one of them satisfies a single-bit case.
     */
    val fileType: FsFileType
        get() = when {
            (mode and MASK_SOCKET) == MASK_SOCKET -> FsFileType.SOCKET
            (mode and MASK_SYMBOLIC_LINK) == MASK_SYMBOLIC_LINK -> FsFileType.SYMBOLIC_LINK
            (mode and MASK_REGULAR_FILE) == MASK_REGULAR_FILE -> FsFileType.REGULAR_FILE
            (mode and MASK_BLOCK_DEVICE) == MASK_BLOCK_DEVICE -> FsFileType.BLOCK_DEVICE
            (mode and MASK_DIRECTORY) == MASK_DIRECTORY -> FsFileType.DIRECTORY
            (mode and MASK_CHARACTER_DEVICE) == MASK_CHARACTER_DEVICE -> FsFileType.CHARACTER_DEVICE
            (mode and MASK_FIFO) == MASK_FIFO -> FsFileType.FIFO
            else -> throw IllegalArgumentException("Unknown file type ($mode)")
        }

    /**
     * Tests each of the twelve low bits on its own and ignores the type bits, so unlike fileType
     * this never throws.
     */
    val fileMode: FsFileMode
        get() = FsFileMode(
            suid = (mode and MASK_SUID) == MASK_SUID,
            sgid = (mode and MASK_SGID) == MASK_SGID,
            svtx = (mode and MASK_SVTX) == MASK_SVTX,
            rusr = (mode and MASK_RUSR) == MASK_RUSR,
            wusr = (mode and MASK_WUSR) == MASK_WUSR,
            xusr = (mode and MASK_XUSR) == MASK_XUSR,
            rgrp = (mode and MASK_RGRP) == MASK_RGRP,
            wgrp = (mode and MASK_WGRP) == MASK_WGRP,
            xgrp = (mode and MASK_XGRP) == MASK_XGRP,
            roth = (mode and MASK_ROTH) == MASK_ROTH,
            woth = (mode and MASK_WOTH) == MASK_WOTH,
            xoth = (mode and MASK_XOTH) == MASK_XOTH,
        )

    /**
     * Reads fileType, so a mode with all type bits zero makes toString throw
     * IllegalArgumentException.
     */
    override fun toString(): String {
        return "Ext2InodeMode($fileType $fileMode)"
    }
}
