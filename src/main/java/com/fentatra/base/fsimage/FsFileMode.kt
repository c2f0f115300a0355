package com.fentatra.base.fsimage

/**
 * The twelve permission bits of a file: set-user-ID, set-group-ID, sticky, then read, write and
 * execute for the owner, the group and the others.
 */
data class FsFileMode(
    val suid: Boolean,
    val sgid: Boolean,
    val svtx: Boolean,
    val rusr: Boolean,
    val wusr: Boolean,
    val xusr: Boolean,
    val rgrp: Boolean,
    val wgrp: Boolean,
    val xgrp: Boolean,
    val roth: Boolean,
    val woth: Boolean,
    val xoth: Boolean
) {
    companion object {
        /**
         * r--r--r-- (0444)
         */
        val R = FsFileMode(false, false, false, true, false, false, true, false, false, true, false, false)

        /**
         * r-xr-xr-x (0555)
         */
        val RX = FsFileMode(false, false, false, true, false, true, true, false, true, true, false, true)

        /**
         * rw-rw-rw- (0666)
         */
        val RW = FsFileMode(false, false, false, true, true, false, true, true, false, true, true, false)
    }
}
