/*
 * Holds an absolute path string, checked on construction to start with a slash, contain no empty
 * segment and end without a slash unless it is the root. Parent and child operations build new
 * checked paths, and equality compares the stored string.
 */
package com.fentatra.base.fsimage

class FsPath(private val path: String) {

	init {
		require(path.startsWith("/"))
		require(!path.contains("//"))
		require(path == "/" || !path.endsWith("/"))
	}

	val absolutePath: String
		get() = path
	val name : String
		get() = when (path) {
			"/" -> "/"
			else -> path.substringAfterLast('/')
		}

	val parent : FsPath by lazy {
		when {
			// The root is its own parent, so walking upward stops there.
			path == "/" -> this
			path.lastIndexOf("/") == 0 -> ROOT
			else -> FsPath(path.substringBeforeLast('/'))
		}
	}

	fun getChild(name: String): FsPath = when {
		path == "/" -> FsPath(path + name)
		else -> FsPath(path + '/' + name)
	}

	/**
	 * The child's leading slash serves as separator: "/a" plus "/b/c" gives "/a/b/c".
	 */
	fun getChild(child: FsPath): FsPath = when {
		path == "/" -> child
		// Appending the root path would leave a trailing slash
		child.path == "/" -> this
		else -> FsPath(path + child.toString())
	}

	companion object {
		val ROOT = FsPath("/")
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false
		other as FsPath
		return path == other.path
	}

	override fun hashCode(): Int {
		return path.hashCode()
	}

	override fun toString(): String {
		return path
	}
}
