/*
 * Checks Repo's catalogue loading against files written straight into its cache directory, using a
 * playlist that points at a closed loopback port so every download fails. The cache helper writes
 * the categories and items JSON for a type and backdates them. The get helper runs Repo.get on a
 * blocking coroutine, and Repo.clearMemory forces the next read back to disk. The tests cover
 * fresh disk hits, fallback to an older copy, the packed .bin catalogue chosen by modification
 * time, and the in-memory cache tied to one playlist.
 */
package com.bramerio.tvwatch

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepoTest : Harness() {
    // Nothing listens there, so any download fails.
    private val offline = Playlist("r1", "Offline", "http://127.0.0.1:9", "u", "p")

    /**
     * Writes one category "1" and one item per name, using the name's index as both stream and
     * series id. Both files then get a modification time of now minus age, so an age of two days
     * gives files two days old.
     */
    private fun cache(type: ContentType, vararg names: String, playlist: Playlist = offline, age: Long = 0) {
        val dir = Repo.cacheDir(app, playlist.id).also { it.mkdirs() }
        val items = names.mapIndexed { i, n -> """{"stream_id":"$i","series_id":"$i","name":"$n","category_id":"1"}""" }
        File(dir, "${type.name}_categories.json").writeText("""[{"category_id":"1","category_name":"One"}]""")
        File(dir, "${type.name}_items.json").writeText(items.joinToString(",", "[", "]"))
        val at = System.currentTimeMillis() - age
        // Only this type's JSON files are backdated, so a packed .bin file in the same directory
        // keeps its own time.
        dir.listFiles()!!.filter { it.name.startsWith("${type.name}_") && it.name.endsWith(".json") }.forEach { it.setLastModified(at) }
    }

    private fun get(type: ContentType, force: Boolean = false, playlist: Playlist = offline) =
        runBlocking { Repo.get(app, playlist, type, force) }

    private fun names(type: ContentType) = get(type).items.map { it.name }

    @Test
    fun freshDiskCacheIsUsedWithoutADownload() {
        cache(ContentType.MOVIES, "A", "B")
        assertTrue(Repo.hasFreshDiskCache(app, offline, ContentType.MOVIES))
        assertEquals(listOf("A", "B"), names(ContentType.MOVIES))
        assertEquals(listOf(Category("1", "One")), get(ContentType.MOVIES).categories)
    }

    @Test
    fun failedRefreshServesTheOlderCopyAndThrowsWithoutOne() {
        // With force, Repo tries the download, which fails against the closed port, and falls back
        // to this two-day-old copy. SERIES has no files at all, so its failure surfaces as the
        // ConnectException.
        cache(ContentType.LIVE, "Old", age = 2 * 86_400_000L)
        assertEquals(listOf("Old"), get(ContentType.LIVE, force = true).items.map { it.name })
        val error = runCatching { get(ContentType.SERIES) }.exceptionOrNull()
        assertTrue(error is java.net.ConnectException)
    }

    @Test
    fun packedCatalogIsUsedOnlyWhenNewEnoughAndACorruptOneFallsBack() {
        cache(ContentType.MOVIES, "Packed")
        get(ContentType.MOVIES)
        // The previous read left this packed catalogue. Moving its time a minute ahead makes it
        // newer than the JSON rewritten next, even though that JSON holds different names.
        val packed = File(Repo.cacheDir(app, offline.id), "MOVIES_catalog.bin")
        packed.setLastModified(System.currentTimeMillis() + 60_000)
        // Newer JSON text under older times: the packed copy still wins.
        cache(ContentType.MOVIES, "Json")
        Repo.clearMemory()
        assertEquals(listOf("Packed"), names(ContentType.MOVIES))
        Repo.clearMemory()
        // Once the packed file is older than the JSON, the JSON copy is read instead.
        packed.setLastModified(System.currentTimeMillis() - 60_000)
        assertEquals(listOf("Json"), names(ContentType.MOVIES))
        // Unreadable packed content is skipped, even with a newer time, and the JSON is used.
        packed.writeText("not a catalog")
        packed.setLastModified(System.currentTimeMillis() + 60_000)
        Repo.clearMemory()
        assertEquals(listOf("Json"), names(ContentType.MOVIES))
    }

    @Test
    fun memoryKeepsTwoTypesAndDropsThemOnAPlaylistSwitch() {
        ContentType.entries.forEach { cache(it, it.title) }
        ContentType.entries.forEach { get(it) }
        // After every type is loaded in turn, only MOVIES and SERIES remain in memory.
        assertEquals(setOf(ContentType.MOVIES, ContentType.SERIES), Repo.memory.keys)
        val other = offline.copy(id = "r2")
        cache(ContentType.LIVE, "Other", playlist = other)
        assertEquals(listOf("Other"), get(ContentType.LIVE, playlist = other).items.map { it.name })
        // Loading from another playlist emptied the first playlist's memory entries.
        assertNull(Repo.peek(offline, ContentType.MOVIES))

        // A refresh of the first playlist that the switch overtook is not kept under the other one.
        val stalled = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val refresh = Executors.newSingleThreadExecutor().submit<Content> {
            get(ContentType.SERIES, force = true, playlist = offline.copy(url = "http://127.0.0.1:${stalled.localPort}"))
        }
        // accept returns once the refresh has connected, so the switch to the other playlist below
        // happens while that refresh is still waiting.
        val connection = stalled.accept()
        cache(ContentType.MOVIES, "Other movie", playlist = other)
        get(ContentType.MOVIES, playlist = other)
        // Closing the connection makes the download fail, so the refresh returns the SERIES copy
        // cached at the start under the type's title.
        connection.close()
        stalled.close()
        assertEquals(listOf("Series"), refresh.get().items.map { it.name })
        // The overtaken refresh's result must not show up under the other playlist.
        assertNull(Repo.peek(other, ContentType.SERIES))
    }
}
