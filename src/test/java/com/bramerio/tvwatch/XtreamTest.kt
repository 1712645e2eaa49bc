/*
 * Tests the Xtream client's address normalization, category and item parsing, series info, short
 * EPG and login. The file helper writes JSON to a temp file, because parseCategories and
 * parseItems read files. shortEpg runs against a one-off HttpServer on loopback, and login runs
 * against the Harness panel.
 */
package com.bramerio.tvwatch

import android.util.Base64
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XtreamTest : Harness() {

    private fun file(json: String) = File.createTempFile("list", ".json").apply { writeText(json) }

    @Test
    fun serverAddressesAreNormalized() {
        assertEquals("http://tv.example:8080", Xtream.normalizeUrl(" tv.example:8080/player_api.php?username=a "))
        // The fragment and trailing slash are dropped, while an existing scheme and path are kept.
        assertEquals("https://tv.example/panel", Xtream.normalizeUrl("https://tv.example/panel/#top"))
    }

    @Test
    fun categoriesAndItemsParsePerType() {
        // A numeric id becomes a string, the name is trimmed, and non-object entries are skipped.
        assertEquals(listOf(Category("3", "Kids")), Xtream.parseCategories(file("""[{"category_id":3,"category_name":" Kids "}, 7]""")))
        val live = Xtream.parseItems(ContentType.LIVE, file(
            """[{"stream_id":5,"name":"One","stream_icon":"i.png","category_id":"3","added":"100","epg_channel_id":"one.tv","extra":{"a":1}}]"""))
        // Unknown fields such as extra are ignored, and the string "added" is read as a number.
        assertEquals(listOf(Item("5", "One", "i.png", "3", ContentType.LIVE, "", 100, "", "one.tv")), live)
        val movie = Xtream.parseItems(ContentType.MOVIES, file("""[{"stream_id":6,"name":"M","container_extension":"mkv","rating":"0"}]""")).single()
        // A rating of "0" comes out empty.
        assertEquals("mkv" to "", movie.extension to movie.rating)
        val series = Xtream.parseItems(ContentType.SERIES, file("""[{"series_id":8,"name":"S","cover":"c.jpg","last_modified":"42","rating":7.5}]""")).single()
        // Series read series_id, cover and last_modified in place of stream_id, stream_icon and
        // added. The numeric rating becomes "7.5".
        assertEquals(Item("8", "S", "c.jpg", "", ContentType.SERIES, "", 42, "7.5"), series)
    }

    @Test
    fun seriesInfoTakesEpisodesAsAnObjectOrAnArray() {
        val ep = { id: Int, n: Int -> """{"id":"$id","episode_num":"$n","title":"T$id","container_extension":"mp4","info":{"duration":"00:45:00","movie_image":"e$id.jpg"}}""" }
        // Episodes are keyed by season number. Seasons sort by number, the empty season 3 is
        // dropped, and episodes sort by episode_num.
        val byKey = Xtream.parseStatic("""{"info":{"plot":" P ","releaseDate":"2020-01-01","rating":"0","backdrop_path":["b.jpg"]},
            "episodes":{"2":[${ep(21, 1)}],"1":[${ep(12, 2)},${ep(11, 1)}],"3":[]}}""")
        assertEquals(listOf("1", "2"), byKey.seasons.map { it.number })
        assertEquals(listOf("11", "12"), byKey.seasons[0].episodes.map { it.id })
        // The plot is trimmed, the year is the date's first part, a rating of "0" becomes empty,
        // and backdrop takes the array's first entry.
        assertEquals(listOf("P", "2020", "", "b.jpg"), listOf(byKey.plot, byKey.year, byKey.rating, byKey.backdrop))
        // "00:45:00" drops its zero hour and becomes "45:00".
        assertEquals("45:00" to "e11.jpg", byKey.seasons[0].episodes[0].let { it.duration to it.image })
        // With an array, seasons are numbered by position starting at 1, and backdrop falls back
        // to the cover.
        val byIndex = Xtream.parseStatic("""{"info":{"cover":"c.jpg"},"episodes":[[${ep(1, 1)}],[${ep(2, 1)}]]}""")
        assertEquals(listOf("1" to "1", "2" to "2"), byIndex.seasons.map { it.number to it.episodes.single().id })
        assertEquals("c.jpg", byIndex.backdrop)
    }

    @Test
    fun shortEpgDropsOverlapsAndBadRows() {
        val b64 = { s: String -> Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP) }
        val row = { t: String, start: Any, stop: Any -> """{"title":"${b64(t)}","description":"${b64("d")}","start_timestamp":"$start","stop_timestamp":"$stop"}""" }
        // The rows are out of order. "Overlap" overlaps A and B, "Backwards" ends before it
        // starts, "NoStart" has a non-numeric start, and "End" uses end_timestamp instead of
        // stop_timestamp.
        val body = """{"epg_listings":[${row("B", 200, 300)},${row("A", 100, 200)},${row("Overlap", 150, 250)},
            ${row("Backwards", 400, 300)},${row("NoStart", "x", 500)},{"title":"${b64("End")}","start_timestamp":"300","end_timestamp":"400"}]}"""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write(body.toByteArray()) } }
        server.start()
        try {
            val programs = Xtream(Playlist("x", "x", "127.0.0.1:${server.address.port}", "u", "p")).shortEpg("1")
            // The result is sorted by start, the bad and overlapping rows are gone, and the titles
            // are decoded from Base64.
            assertEquals(listOf("A", "B", "End"), programs.map { it.title })
            // Timestamps in seconds become milliseconds, so 100 s becomes 100,000 ms.
            assertEquals(100_000L to 200_000L, programs[0].start to programs[0].end)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun loginRejectsWrongCredentialsAndReportsExpiry() {
        // A wrong password raises AuthFailed, while the "lapsed" account logs in but reports
        // expired.
        assertTrue(runCatching { Xtream(Playlist("x", "x", panel.url, "demo", "wrong")).login() }.exceptionOrNull() is Xtream.AuthFailed)
        val lapsed = Xtream(Playlist("x", "x", panel.url, "lapsed", "lapsed123")).login()
        assertTrue(lapsed.expired)
        val active = Xtream(Playlist("x", "x", panel.url, "demo", "demo123")).login()
        // maxConnections comes back as a string.
        assertEquals(false to "2", active.expired to active.maxConnections)
    }
}
