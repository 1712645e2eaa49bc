/*
 * Each test sets up its inputs directly, calls the function under test and asserts exact values.
 * Tests that reach the network rely on the Harness panel and sync servers, and use waitUntil or
 * idle to let background work finish before asserting.
 */
package com.bramerio.tvwatch

import android.content.Intent
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The smaller rules the jobs rest on: models, formatters, caches, sync and the dropdown menu. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : Harness() {

    @Test
    fun recentKeepsTheThirtyNewestDatedItems() {
        // Forty items alternate between categories "a" and "b". Ids 36 to 40 have added 0, and
        // every other item's added equals its number.
        val items = (1..40).map { Item("$it", "N$it", "", if (it % 2 == 0) "a" else "b", ContentType.MOVIES, added = if (it > 35) 0L else it.toLong()) }
        val content = Content(emptyList(), items, 0)
        // Undated items are left out, and the rest are ordered newest added first and capped at
        // thirty, giving ids 35 down to 6.
        assertEquals((35 downTo 6).map { "$it" }, content.recent.map { it.id })
        // The per-category counts include the undated items, twenty in each.
        assertEquals(mapOf("a" to 20, "b" to 20), content.countByCategory)
    }

    @Test
    fun programmesEndExclusivelyAndEpgPicksNowAndNext() {
        val p = Program("P", "", 1_000, 2_000)
        // A programme covers its start up to, but not including, its end.
        assertTrue(p.isNow(1_000))
        assertFalse(p.isNow(2_000))
        // Progress is the elapsed share, (1500 − 1000) / 1000 = 0.5, and it stays at 1 after the
        // end.
        assertEquals(0.5f, p.progress(1_500))
        assertEquals(1f, p.progress(9_000))
        val list = listOf(p, Program("Q", "", 2_000, 3_000))
        // At 2000, P has ended and Q is now. At 1500, P is now and Q is next.
        assertEquals("Q", Epg.now(list, 2_000)!!.title)
        assertEquals("Q", Epg.next(list, 1_500)!!.title)
        assertNull(Epg.now(null))
        // A channel whose guide was never loaded has an empty cached list.
        assertEquals(emptyList<Program>(), Epg.cached(Item("1", "No guide", "", "", ContentType.LIVE)))
    }

    @Test
    fun epgLoadsOnceAndKeepsTheGuideFresh() {
        val channel = Item("102", "City News", "", "1", ContentType.LIVE, epgId = "city.news")
        var loaded: List<Program>? = null
        // load reports through the callback, so the test waits until the callback has run.
        Epg.load(savePlaylist(), channel) { loaded = it }
        waitUntil { loaded != null }
        assertEquals(listOf("City Live", "Late Desk"), loaded!!.map { it.title })
        assertEquals(loaded, Epg.cached(channel))
        var again = false
        // A second load right after the first does not call back within 300 ms.
        Epg.load(savePlaylist(), channel) { again = true }
        idle(300)
        assertFalse(again)
    }

    @Test
    fun seriesCacheSkipsEmptySeriesAndAgesItsFiles() {
        val playlist = savePlaylist()
        // Series "402" comes back with no seasons and is not cached.
        assertEquals(emptyList<Season>(), runBlocking { SeriesCache.fetch(app, playlist, "402").await() }.seasons)
        assertNull(SeriesCache.cached(app, playlist, "402"))
        assertEquals(2, runBlocking { SeriesCache.fetch(app, playlist, "401").await() }.seasons.size)
        assertTrue(SeriesCache.isFresh(app, playlist, "401"))
        // Copying 401's file under id 77 and dating it 13 hours back gives an entry that still
        // reads but is no longer fresh.
        val stale = File(Repo.cacheDir(app, playlist.id), "series/77.json")
        stale.writeText(File(Repo.cacheDir(app, playlist.id), "series/401.json").readText())
        stale.setLastModified(System.currentTimeMillis() - 13 * 3_600_000L)
        assertEquals(2, SeriesCache.cached(app, playlist, "77")!!.seasons.size)
        assertFalse(SeriesCache.isFresh(app, playlist, "77"))
    }

    @Test
    fun formattersRoundAndName() {
        // 3,725,000 ms is 1 h 2 min 5 s, shown as "1:02:05". Under an hour there is no hour field,
        // and a negative value shows "0:00".
        assertEquals(listOf("1:02:05", "1:05", "0:00"), listOf(3_725_000L, 65_000L, -5L).map(::formatTime))
        // 125 minutes shows "2h 5m", while zero is shown as "1m".
        assertEquals(listOf("2h 5m", "1m"), listOf(125 * 60_000L, 0L).map(::formatMinutes))
        val now = System.currentTimeMillis()
        // Offsets are in minutes: 0 gives "just now", 47 hours stays in hours, and 2,880 minutes
        // (48 hours) switches to days.
        assertEquals(listOf("just now", "5m ago", "47h ago", "2d ago"),
            listOf(0L, 5L, 47 * 60L, 2880L).map { timeAgo(now - it * 60_000L) })
        assertEquals("12,345", formatCount(12_345))
        assertEquals(listOf("1 channel", "12,345 movies"), listOf(ContentType.LIVE.count(1), ContentType.MOVIES.count(12_345)))
    }

    @Test
    fun updaterComparesVersionsAndParsesReleases() {
        // Missing trailing parts count as zero and each part compares as a number, so "1.10" is
        // newer than "1.9".
        assertFalse(Updater.isNewer("1.2", "1.2.0"))
        assertTrue(Updater.isNewer("1.10", "1.9"))
        assertTrue(Updater.isNewer("1.0.1", "1.0"))
        assertFalse(Updater.isNewer("1.0", "1.0.1"))
        assertNull(Updater.parse(null))
        // A blank version yields no release.
        assertNull(Updater.parse(JSONObject().put("version", " ")))
        assertEquals(Updater.Release("2.0", "/a.apk", "n", 5), Updater.parse(JSONObject("""{"version":"2.0","url":"/a.apk","notes":"n","size":5}""")))
    }

    @Test
    fun syncPullsOnlyNewerStateAndKeepsAFailedPushPending() {
        // The first pull copies the server's favorites. importState then makes the local state
        // newer, so the next pull returns false and keeps "LIVE:102".
        val playlist = store.saveSynced("LIV3TV", "Living room", panel.url, "demo", "demo123")
        syncServer.putState("LIV3TV", JSONObject().put("favorites", JSONArray(listOf("LIVE:101"))))
        assertTrue(runBlocking { Sync.pull(playlist) })
        assertEquals(setOf("LIVE:101"), store.favorites("LIV3TV"))
        store.importState("LIV3TV", JSONObject().put("favorites", JSONArray(listOf("LIVE:102"))))
        assertFalse(runBlocking { Sync.pull(playlist) })
        assertEquals(setOf("LIVE:102"), store.favorites("LIV3TV"))

        // With sync pointed at a closed port, the debounced push of this toggle fails. After the
        // wait, flush against the real server still delivers it.
        System.setProperty("tvwatch.sync", "http://127.0.0.1:9")
        store.toggleFavorite("LIV3TV", Item("201", "Sports One", "", "2", ContentType.LIVE))
        Thread.sleep(5_000)
        System.setProperty("tvwatch.sync", syncServer.url)
        Sync.flush("LIV3TV")
        waitUntil { "LIVE:201" in syncServer.profiles.getValue("LIV3TV").getJSONObject("state").getJSONArray("favorites").toString() }
    }

    @Test
    fun menuShowsItsOptionsAndReportsThePick() {
        val picker = launch(PlaylistsActivity::class.java, Intent().putExtra("choose", true))
        var picked = -1
        // Picking the second option reports its index, 1, and closes the popup.
        Popup.menu(picker.findViewById(R.id.checkUpdates), "Sort by", listOf("Name", "Added"), 0) { picked = it }
        val menu = shadowOf(app).latestPopupWindow.contentView
        assertEquals(listOf("Sort by", "Name", "✓", "Added", "✓"), texts(menu))
        find(menu, "Added").performClick()
        assertEquals(1, picked)
        assertFalse(shadowOf(app).latestPopupWindow.isShowing)
    }
}
