// Stand-in for the host's virtual file system: files over java.nio, `file://` and `jar://…!/` URLs.
package com.intellij.openapi.vfs

import java.nio.file.FileSystem
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** A file of the virtual file system; [url] is its VFS URL and [nioPath] where it is read from. */
class VirtualFile(val url: String, val nioPath: Path) {
    val name: String get() = nioPath.fileName?.toString() ?: ""
    val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
    val path: String get() = url.substringAfter("://")

    fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)

    /**
     * Equality compares URLs because each lookup in this stub builds a new VirtualFile, while the
     * host's file system hands out one cached instance per file, so its files compare by identity.
     */
    override fun equals(other: Any?): Boolean = other is VirtualFile && other.url == url
    override fun hashCode(): Int = url.hashCode()
    override fun toString(): String = url
}

object VfsUtilCore {
    fun pathToUrl(path: String): String = VirtualFileManager.constructUrl("file", path.replace('\\', '/'))
    fun urlToPath(url: String): String = url.substringAfter("://")
    fun loadText(file: VirtualFile): String = String(file.contentsToByteArray(), Charsets.UTF_8)
}

class LocalFileSystem private constructor() {
    companion object {
        private val instance = LocalFileSystem()
        fun getInstance(): LocalFileSystem = instance
    }

    fun findFileByPath(path: String): VirtualFile? {
        val nioPath = Path.of(path).toAbsolutePath().normalize()
        return if (Files.exists(nioPath)) VirtualFile(VfsUtilCore.pathToUrl(nioPath.toString()), nioPath) else null
    }

    /** This stand-in keeps no cache, so a refresh finds what [findFileByPath] finds. */
    fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)
}

class VirtualFileManager private constructor() {
    companion object {
        private val instance = VirtualFileManager()
        fun getInstance(): VirtualFileManager = instance
        fun constructUrl(protocol: String, path: String): String = "$protocol://$path"
    }

    private val archives = ConcurrentHashMap<Path, FileSystem>()

    fun refreshAndFindFileByUrl(url: String): VirtualFile? {
        val path = VfsUtilCore.urlToPath(url)
        return when (url.substringBefore("://")) {
            "file" -> LocalFileSystem.getInstance().refreshAndFindFileByPath(path)
            "jar" -> {
                val archive = Path.of(path.substringBefore("!/")).toAbsolutePath().normalize()
                if (!Files.isRegularFile(archive)) return null
                val fs = archives.computeIfAbsent(archive) { FileSystems.newFileSystem(it) }
                val entry = fs.getPath("/" + path.substringAfter("!/", ""))
                if (Files.exists(entry)) VirtualFile(constructUrl("jar", "$archive!$entry"), entry) else null
            }
            else -> null
        }
    }
}
