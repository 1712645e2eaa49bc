/*
 * Keeps catalog content per content type for one playlist at a time, in three layers: a memory
 * map, downloaded JSON files in a per-playlist folder, and a binary packed copy of the parsed
 * result. get holds a per-type mutex and returns memory content younger than a day. If the disk
 * copy is stale or a refresh is forced, it downloads new JSON files and swaps them in. It then
 * reads the packed file when it is at least as new as both JSON files; otherwise it parses the
 * JSON and writes a new packed file. playlistId and memory are shared across types and are only
 * changed under the object's monitor.
 */
package com.bramerio.tvwatch

import android.content.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object Repo {
    private const val CACHE_MAGIC = 0x54565743 // TVWC
    private const val CACHE_VERSION = 1
    /**
     * Bounds that readPacked and readText enforce, so a damaged packed file fails a require
     * instead of allocating huge arrays; the string limit is 2 MiB.
     */
    private const val MAX_CATEGORIES = 100_000
    private const val MAX_ITEMS = 1_000_000
    private const val MAX_STRING_BYTES = 2 * 1024 * 1024

    /**
     * Playlist that the entries in memory belong to; peek and get treat memory as empty for any
     * other id.
     */
    var playlistId: String? = null
    val memory = mutableMapOf<ContentType, Content>()
    /**
     * One mutex per content type, so loads of different types can run at once while two loads of
     * the same type wait for each other.
     */
    val locks = ContentType.entries.associateWith { Mutex() }
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, used for both memory and disk freshness.
     */
    private const val MAX_AGE_MS = 24L * 60 * 60 * 1000

    fun cacheDir(context: Context, playlistId: String) =
        File(context.filesDir, "lists/$playlistId")

    /**
     * Returns memory content without checking its age.
     */
    @Synchronized
    fun peek(playlist: Playlist, type: ContentType): Content? =
        if (playlistId == playlist.id) memory[type] else null

    @Synchronized
    fun clearMemory() {
        memory.clear()
        playlistId = null
    }

    /**
     * Uses the older of the two timestamps, so one freshly rewritten file cannot make a stale pair
     * look fresh; a lastModified of 0 counts as not fresh.
     */
    fun hasFreshDiskCache(context: Context, playlist: Playlist, type: ContentType): Boolean {
        val dir = cacheDir(context, playlist.id)
        val categoryFile = File(dir, "${type.name}_categories.json")
        val itemFile = File(dir, "${type.name}_items.json")
        if (!categoryFile.exists() || !itemFile.exists()) return false
        val updatedAt = minOf(categoryFile.lastModified(), itemFile.lastModified())
        return updatedAt > 0L && System.currentTimeMillis() - updatedAt < MAX_AGE_MS
    }

    suspend fun get(
        context: Context,
        playlist: Playlist,
        type: ContentType,
        forceRefresh: Boolean = false,
    ): Content = withContext(Dispatchers.IO) {
        locks.getValue(type).withLock {
            synchronized(this@Repo) {
                // Switching playlists drops every cached type, not just this one.
                if (this@Repo.playlistId != playlist.id) {
                    this@Repo.playlistId = playlist.id
                    memory.clear()
                }
            }
            val now = System.currentTimeMillis()
            if (!forceRefresh) {
                // Leaves the whole locked block early with the cached value.
                peek(playlist, type)?.takeIf { now - it.updatedAt < MAX_AGE_MS }?.let { return@withLock it }
            }

            val dir = cacheDir(context, playlist.id).also { it.mkdirs() }
            val categoryFile = File(dir, "${type.name}_categories.json")
            val itemFile = File(dir, "${type.name}_items.json")
            val packedFile = File(dir, "${type.name}_catalog.bin")
            // Decides below whether a failed download is fatal or falls back to older files.
            val hadDiskCache = categoryFile.exists() && itemFile.exists()
            val diskCacheFresh = hadDiskCache &&
                now - minOf(categoryFile.lastModified(), itemFile.lastModified()) < MAX_AGE_MS
            if (forceRefresh || !diskCacheFresh) {
                try {
                    val service = Xtream(playlist)
                    // Downloads go to .new files first, so a failed or partial download leaves the
                    // existing JSON untouched.
                    val newCategoryFile = File(dir, "${type.name}_categories.new")
                    val newItemFile = File(dir, "${type.name}_items.new")
                    newCategoryFile.delete()
                    newItemFile.delete()
                    service.downloadCategories(type, newCategoryFile)
                    service.downloadItems(type, newItemFile)
                    replace(newCategoryFile, categoryFile)
                    replace(newItemFile, itemFile)
                    // The packed copy was built from the replaced JSON, so it is dropped to force
                    // a rebuild.
                    packedFile.delete()
                } catch (refreshError: Exception) {
                    // With older files on disk, the error is swallowed and that stale data is
                    // served.
                    if (!hadDiskCache) throw refreshError
                }
            }

            val updatedAt = minOf(categoryFile.lastModified(), itemFile.lastModified())
            // The packed file must be no older than the newer JSON file, e.g. JSON times 1000 and
            // 1200 need a packed time of at least 1200.
            val packedNewEnough = packedFile.exists() &&
                packedFile.lastModified() >= maxOf(categoryFile.lastModified(), itemFile.lastModified())
            val content = (if (packedNewEnough) {
                // Any read error, including a failed require, yields null and falls back to
                // parsing JSON.
                runCatching { readPacked(type, packedFile, updatedAt) }.getOrNull()
            } else {
                null
            }) ?: Content(Xtream.parseCategories(categoryFile), Xtream.parseItems(type, itemFile), updatedAt)
                .also { runCatching { writePacked(it, packedFile) } }
            synchronized(this@Repo) {
                // A load that a switch to another playlist overtook is returned but not kept.
                if (this@Repo.playlistId == playlist.id) memory[type] = content
                // mutableMapOf keeps insertion order, so this evicts the earliest-inserted types
                // until two remain.
                while (memory.size > 2) memory.remove(memory.keys.first())
            }
            content
        }
    }

    private fun replace(from: File, to: File) {
        // The target is deleted first because renameTo may not overwrite an existing file.
        if (to.exists() && !to.delete()) throw Exception("Could not replace saved list")
        if (!from.renameTo(to)) throw Exception("Could not save list")
    }

    private fun writePacked(content: Content, file: File) {
        // Writing to a temporary file means a crash mid-write never leaves a truncated packed file
        // under the real name.
        val temp = File("${file.path}.tmp")
        try {
            DataOutputStream(BufferedOutputStream(temp.outputStream())).use { output ->
                output.writeInt(CACHE_MAGIC)
                output.writeInt(CACHE_VERSION)
                output.writeInt(content.categories.size)
                for (category in content.categories) {
                    output.writeText(category.id)
                    output.writeText(category.name)
                }
                output.writeInt(content.items.size)
                for (item in content.items) {
                    output.writeText(item.id)
                    output.writeText(item.name)
                    output.writeText(item.image)
                    output.writeText(item.categoryId)
                    output.writeText(item.extension)
                    output.writeLong(item.added)
                    output.writeText(item.rating)
                    output.writeText(item.epgId)
                }
            }
            if (file.exists()) file.delete()
            if (!temp.renameTo(file)) throw Exception("Could not save fast catalog")
        } finally {
            temp.delete()
        }
    }

    private fun readPacked(type: ContentType, file: File, updatedAt: Long): Content =
        DataInputStream(BufferedInputStream(file.inputStream())).use { input ->
            require(input.readInt() == CACHE_MAGIC)
            require(input.readInt() == CACHE_VERSION)
            val categoryCount = input.readInt()
            require(categoryCount in 0..MAX_CATEGORIES)
            val categories = ArrayList<Category>(categoryCount)
            repeat(categoryCount) { categories.add(Category(input.readText(), input.readText())) }
            val itemCount = input.readInt()
            require(itemCount in 0..MAX_ITEMS)
            val items = ArrayList<Item>(itemCount)
            repeat(itemCount) {
                items.add(
                    Item(
                        input.readText(),
                        input.readText(),
                        input.readText(),
                        input.readText(),
                        type,
                        input.readText(),
                        input.readLong(),
                        input.readText(),
                        input.readText(),
                    )
                )
            }
            Content(categories, items, updatedAt)
        }

    /**
     * Length prefix counts UTF-8 bytes, not characters: "é" is written as 2 followed by two bytes.
     */
    private fun DataOutputStream.writeText(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.readText(): String {
        val size = readInt()
        require(size in 0..MAX_STRING_BYTES)
        val bytes = ByteArray(size)
        readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }
}
