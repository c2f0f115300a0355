package com.fentatra.base.fsimage

/**
 * The kinds of object a file system holds.
 */
enum class FsFileType {
    REGULAR_FILE, DIRECTORY, SYMBOLIC_LINK, BLOCK_DEVICE, CHARACTER_DEVICE, FIFO, SOCKET
}
