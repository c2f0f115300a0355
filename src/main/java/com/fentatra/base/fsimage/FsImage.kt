package com.fentatra.base.fsimage

import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * A Filesystem Image represents a generic interface for reading and manipulating the contents of a filesystem.
 */
interface FsImage<F: FsFile> {
	/* ====== Low-level methods for inspecting and manipulating the filesystem ====== */

	/**
	 * Gets the underlying root directory of the filesystem.
	 *
	 * @return		The root directory.
	 */
	val rootDirectory: F

	/**
	 * Get a [FsFile] representation of a file or directory at a specified absolute [path].
	 *
	 * @param path	The absolute path in the filesystem. This path must exist.
	 * @return		The file or directory.
	 */
	fun getFile(path: FsPath): F

	/**
	 * Get a [FsFile] representation of a file or directory at a specified [name] within an existing [directory].
	 *
	 * @param directory	The parent directory. This directory must exist.
	 * @param name		The name of the file or directory to get.
	 * @return			The file or directory.
	 */
	fun getFile(directory: F, name: String): F

	/**
	 * Lists the contents of an existing [directory].
	 *
	 * @param directory	The directory, which must exist.
	 * @return			The list of files/directories contained in the directory.
	 */
	fun listDirectory(directory: F): List<F>

	/**
	 * Creates a [file] in the filesystem, including its own name as described by [FsFile.path].
	 *
	 * @param file	The [FsFile] to create.
	 * @return	The created filesystem object.
	 */
	fun createFile(file: FsFile): F {
		// For a top-level file like /etc the parent is ROOT, so the file is created in
		// rootDirectory.
		val directory = getFile(file.path.parent)
		return createFile(directory, file)
	}

	/**
	 * Creates a [file] in the filesystem, but with a directory path that is relative to a [prefix].
	 *
	 * @param prefix	The directory for which the Path of the [file] should be the child.
	 * @param file	The [FsFile] to create.
	 * @return	The created filesystem object.
	 */
	fun createFile(prefix: FsPath, file: FsFile): F {
		// Example: prefix /opt and file /etc/hosts give directory /opt/etc and name "hosts". For a
		// top-level file like /etc, the parent is ROOT and the directory is /opt itself.
		val directory = getFile(prefix.getChild(file.path.parent))
		return createFile(directory, file)
	}

	private fun createFile(directory: F, file: FsFile): F {
		val name = file.path.name
		val mode = file.mode
		return when (file.type) {
			FsFileType.DIRECTORY -> createDirectory(directory, name, mode)
			// Each !! throws NullPointerException when the FsFile lacks the field its type needs:
			// destination, data, or major and minor.
			FsFileType.SYMBOLIC_LINK -> createSymbolicLink(directory, name, file.destination!!, mode)
			// The declared size and the data stream are passed through separately. Nothing here
			// checks that they agree.
			FsFileType.REGULAR_FILE -> createRegularFile(directory, name, file.size, file.data!!, mode)
			FsFileType.BLOCK_DEVICE -> createBlockDevice(directory, name, file.major!!, file.minor!!, mode)
			FsFileType.CHARACTER_DEVICE -> createCharacterDevice(directory, name, file.major!!, file.minor!!, mode)
			FsFileType.FIFO -> createFifo(directory, name, mode)
			FsFileType.SOCKET -> createSocket(directory, name, mode)
		}
	}

	/**
	 * Creates a Regular File in the filesystem.
	 *
	 * @param regularFile	A file with type [FsFileType.REGULAR_FILE]
	 * @param data	The data of the file.
	 * @return	The created filesystem object.
	 */
	fun createRegularFile(regularFile: FsFile, data: InputStream): F {
		// Without this check, a directory or device description would silently become a regular
		// file with the given data.
		if (regularFile.type != FsFileType.REGULAR_FILE) {
			throw IllegalArgumentException("${regularFile.path} is not a regular file")
		}
		val directory = getFile(regularFile.path.parent)
		return createRegularFile(directory, regularFile.path.name, regularFile.size, data, regularFile.mode)
	}

	/**
	 * Creates a [data] file in a specified [directory] with a specified [name].
	 *
	 * @param directory	The directory in which the file should be created. This directory must exist.
	 * @param name		The name of the file to create.
	 * @param data		The data of the file.
	 * @return	The created filesystem object.
	 */
	fun createRegularFile(directory: F, name: String, size: Long, data: InputStream, mode: FsFileMode): F

	/**
	 * Creates a [data] file in a specified [directory] with a specified [name].
	 *
	 * @param directory	The directory in which the file should be created. This directory must exist.
	 * @param name		The name of the file to create.
	 * @param data		The data of the file.
	 * @return	The created filesystem object.
	 */
	fun createRegularFile(directory: F, name: String, data: ByteArray, mode: FsFileMode = FsFileMode.R): F {
		// The size is the array length, for example 5 for a 5-byte array.
		val size = data.size.toLong()
		return createRegularFile(directory, name, size, ByteArrayInputStream(data), mode)
	}

	/**
	 * Creates a [data] file in a specified [directory] with a specified [name].
	 *
	 * @param directory	The directory in which the file should be created. This directory must exist.
	 * @param name		The name of the file to create.
	 * @param data		The data of the file.
	 * @return	The created filesystem object.
	 */
	fun createRegularFile(directory: F, name: String, data: String, mode: FsFileMode = FsFileMode.R): F {
		// Kotlin encodes the string as UTF-8, so the size counts bytes, not characters. For
		// example, "é" is 2 bytes.
		return createRegularFile(directory, name, data.toByteArray(), mode)
	}

	/**
	 * Creates a directory in a specified parent [directory] with a specified [name].
	 *
	 * @param directory	The parent directory in which the file should be created. This directory must exist.
	 * @param name		The name of the file to create.
	 * @return			The created filesystem object.
	 */
	fun createDirectory(directory: F, name: String, mode: FsFileMode = FsFileMode.RX): F

	/**
	 * Creates a symbolic link in a specified [directory] with a specified [name].
	 *
	 * @param directory	The parent directory in which the file should be created. This directory must exist.
	 * @param name		The name of the file to create.
	 * @param destination The absolute path of another file system object to which the file is linked.
	 * @return			The created filesystem object.
	 */
	fun createSymbolicLink(directory: F, name: String, destination: String, mode: FsFileMode = FsFileMode.R): F

	/**
	 * Creates a symbolic link in a specified [directory] with a specified [name].
	 *
	 * @param directory	The parent directory in which the file should be created. This directory must exist.
	 * @param name		The name of the file to create.
	 * @param destination Another file system object to which the file is linked.
	 * @return			The created filesystem object.
	 */
	fun createSymbolicLink(directory: F, name: String, destination: F, mode: FsFileMode = destination.mode): F {
		// Only the destination's absolute path is stored. If no mode is given, the link takes the
		// destination's mode.
		return createSymbolicLink(directory, name, destination.path.absolutePath, mode)
	}

	/**
	 * Creates a block device in a specified [directory] with a specified [name].
	 *
	 * @param directory	The parent directory in which the file should be created. This directory must exist.
	 * @param name		The name of the file to create.
	 * @param major The major node of the device.
	 * @param minor The minor node of the device.
	 * @return			The created filesystem object.
	 */
	fun createBlockDevice(directory: F, name: String, major: Byte, minor: Byte, mode: FsFileMode = FsFileMode.RW): F

	/**
	 * Creates a character device in a specified [directory] with a specified [name].
	 *
	 * @param directory	The parent directory in which the file should be created. This directory must exist.
	 * @param name		The name of the file to create.
	 * @param major The major node of the device.
	 * @param minor The minor node of the device.
	 * @return			The created filesystem object.
	 */
	fun createCharacterDevice(directory: F, name: String, major: Byte, minor: Byte, mode: FsFileMode = FsFileMode.RW): F

	/**
	 * Creates a FIFO in a specified [directory] with a specified [name].
	 *
	 * @param directory	The parent directory in which the file should be created. This directory must exist.
	 * @param name		The name of the file to create.
	 * @return			The created filesystem object.
	 */
	fun createFifo(directory: F, name: String, mode: FsFileMode = FsFileMode.RW): F

	/**
	 * Creates a socket in a specified [directory] with a specified [name].
	 *
	 * @param directory	The parent directory in which the file should be created. This directory must exist.
	 * @param name		The name of the file to create.
	 * @return			The created filesystem object.
	 */
	fun createSocket(directory: F, name: String, mode: FsFileMode = FsFileMode.RW): F

	/* ====== High-level methods for manipulating the filesystem ====== */

	/**
	 * Copy filesystem elements into the filesystem represented by the [target] image.
	 *
	 * @param target	The filesystem image to which filesystem elements should be copied.
	 * @param path	If provided, elements are copied as a child of the [path] [FsPath].
	 */
	fun <T : FsFile> copyTo(target: FsImage<T>, path: FsPath = FsPath.ROOT) {
		// Files are created in listAllFiles order, so each parent exists before its children. The
		// root directory itself is never in the list, so the target's existing directory at path
		// is reused.
		listAllFiles().forEach { target.createFile(path, it) }
	}

	/**
	 * Returns a full list of filesystem objects in the filesystem.
	 *
	 * @return	A complete list of files and directories.
	 */
	fun listAllFiles(): List<F> {
		val allFiles = mutableListOf<F>()
		addAllForDirectory(allFiles, rootDirectory)
		return allFiles
	}
	private fun addAllForDirectory(allFiles: MutableList<F>, directory: F) {
		// Dropping "." and ".." keeps the walk from recursing into the same directory or its
		// parent forever if listDirectory returns them; "lost+found" is skipped at every level.
		val contents = listDirectory(directory).filter { it.path.name !in listOf(".", "..", "lost+found") }
		// Each directory is added before its contents, so the list is parents-first. copyTo
		// depends on this, because createFile looks up the parent, which must already exist.
		contents.forEach { file ->
			allFiles.add(file)
			if (file.type == FsFileType.DIRECTORY) {
				addAllForDirectory(allFiles, file)
			}
		}
	}
}
