/*
 * Exercises Store's per-playlist state directly: favorites, playback positions and watched marks,
 * learned credit lengths, history and recently watched lists, export and import, migration and
 * deletion. Progress keys are strings prefixed with the playlist id. The watch helper builds
 * history entries whose progressKey follows the "playlist:movie:id" form.
 */
package com.bramerio.tvwatch

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest : Harness() {
    private val movie = Item("7", "Seven", "", "1", ContentType.MOVIES)

    private fun watch(id: String, type: ContentType = ContentType.MOVIES, pl: String = "p") =
        Watch(pl, type, id, "N$id", "", progressKey = "$pl:movie:$id")

    @Test
    fun favoriteToggles() {
        assertTrue(store.toggleFavorite("p", movie))
        assertEquals(setOf("MOVIES:7"), store.favorites("p"))
        assertFalse(store.toggleFavorite("p", movie))
        assertEquals(emptySet<String>(), store.favorites("p"))
    }

    @Test
    fun positionsFollowThe95PercentAndTenSecondRules() {
        // Halfway through is stored as a position and returns false, since the item is not
        // finished.
        assertFalse(store.savePosition("p:a", 50_000, 100_000))
        assertEquals(50_000L to 100_000L, store.position("p:a"))
        assertEquals(0.5f, store.progress("p:a"))
        // Under ten seconds, the position is dropped rather than stored.
        assertFalse(store.savePosition("p:a", 9_999, 100_000))
        assertNull(store.position("p:a"))
        // Past 95 % (95,001 of 100,000), the item is marked watched, true is returned and the
        // position is cleared.
        assertTrue(store.savePosition("p:a", 95_001, 100_000))
        assertTrue(store.isWatched("p:a"))
        assertNull(store.position("p:a"))
        assertEquals(1f, store.progress("p:a"))
        // A very short item still counts as finished.
        assertTrue(store.savePosition("p:b", 9_800, 10_000))
    }

    @Test
    fun resetProgressClearsOnlyTheGivenKeys() {
        store.markWatched("p:a")
        store.savePosition("p:b", 20_000, 100_000)
        store.savePosition("p:c", 20_000, 100_000)
        store.resetProgress(listOf("p:a", "p:b"))
        assertFalse(store.isWatched("p:a"))
        assertNull(store.position("p:b"))
        assertEquals(20_000L to 100_000L, store.position("p:c"))
    }

    @Test
    fun learnedCreditsTakeTheMedianAndDropOutliers() {
        store.addCreditsSample("p", "s", 30_000)
        // A single sample is not enough to learn from.
        assertNull(store.learnedCredits("p", "s"))
        listOf(31_000L, 32_000L, 90_000L).forEach { store.addCreditsSample("p", "s", it) }
        // The samples are 30, 31, 32 and 90 s. The 90 s outlier is dropped and the median of the
        // rest is 31 s.
        assertEquals(31_000L, store.learnedCredits("p", "s"))
        // Only the six newest samples count.
        repeat(6) { store.addCreditsSample("p", "s", 200_000) }
        // Six new 200 s samples push all the older ones out.
        assertEquals(200_000L, store.learnedCredits("p", "s"))
    }

    @Test
    fun historyIsNewestFirstCappedAndSeedsRecentlyWatched() {
        (1..55).forEach { store.updateHistory(watch("$it")); Thread.sleep(1) }
        // Watching id 3 again moves it to the front without duplicating it. Of the 55 entries, the
        // history keeps 50.
        store.updateHistory(watch("3"))
        val history = store.history("p")
        assertEquals(50, history.size)
        assertEquals(listOf("3", "55", "54"), history.take(3).map { it.id })
        // History also seeds the recently watched list, newest first.
        assertEquals("MOVIES:3", store.recentlyWatched("p").first())
        (1..210).forEach { store.addRecentlyWatched("p", ContentType.LIVE, "$it") }
        val recent = store.recentlyWatched("p")
        // Recently watched is capped at 200, newest first.
        assertEquals(200, recent.size)
        assertEquals("LIVE:210", recent.first())
        store.removeRecentlyWatched("p", "LIVE:210")
        assertEquals("LIVE:209", store.recentlyWatched("p").first())
    }

    @Test
    fun stateExportsImportsAndMigrates() {
        val old = store.addPlaylist("Old", "http://x", "u", "p").id
        // A freshly added playlist has no data.
        assertFalse(store.hasData(old))
        store.toggleFavorite(old, movie)
        store.savePosition("$old:movie:7", 30_000, 100_000)
        store.markWatched("$old:ep:1")
        store.updateHistory(watch("7", pl = old))
        val state = store.exportState(old)
        // Positions are exported without the playlist prefix, as "position|duration".
        assertEquals("30000|100000", state.getJSONObject("positions").getString("movie:7"))
        assertTrue(store.hasData(old))

        store.importState("copy", JSONObject(state.toString()))
        assertEquals(setOf("MOVIES:7"), store.favorites("copy"))
        assertTrue(store.isWatched("copy:ep:1"))
        // Import copies state to "copy" and leaves the source playlist's data in place.
        assertTrue(store.isWatched("$old:ep:1"))

        // migrate moves keys to the new id, including history progressKeys, and leaves nothing
        // under the old id.
        store.migrate(old, "new")
        assertEquals("new:movie:7", store.history("new").single().progressKey)
        assertEquals(30_000L to 100_000L, store.position("new:movie:7"))
        assertFalse(store.hasData(old))
        assertEquals(emptyList<Playlist>(), store.playlists())
    }

    @Test
    fun deletePlaylistClearsOnlyThatPlaylist() {
        val a = savePlaylist("A")
        val b = savePlaylist("B")
        for (p in listOf(a, b)) {
            store.toggleFavorite(p.id, movie)
            store.savePosition("${p.id}:movie:7", 30_000, 100_000)
            store.markWatched("${p.id}:ep:1")
            store.updateHistory(watch("7", pl = p.id))
            Repo.cacheDir(app, p.id).mkdirs()
        }
        store.lastPlaylistId = a.id
        // Deleting a clears the last-playlist pointer to it and removes its cache directory, while
        // b's data and cache stay untouched.
        store.deletePlaylist(a.id)
        assertEquals(listOf(b), store.playlists())
        assertNull(store.lastPlaylistId)
        assertFalse(store.hasData(a.id))
        assertFalse(Repo.cacheDir(app, a.id).exists())
        assertTrue(store.isWatched("${b.id}:ep:1"))
        assertEquals(30_000L to 100_000L, store.position("${b.id}:movie:7"))
        assertTrue(Repo.cacheDir(app, b.id).exists())
    }
}
