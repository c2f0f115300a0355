package com.fentatra.base.fsimage.ext2

/**
 * EXT2 block number.
 *
 * EXT file systems use 32-bit logical block addresses to address data blocks on disk. We refer to these as block
 * numbers.
 */
@JvmInline
public value class Ext2FsBlockNumber(public val value: UInt)
