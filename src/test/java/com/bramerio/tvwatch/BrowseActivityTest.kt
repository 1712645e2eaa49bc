package com.bramerio.tvwatch

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowseActivityTest : Harness() {

    private fun browse(tile: Int, playlist: Playlist = savePlaylist()): BrowseActivity {
        val home = openHome(playlist)
        home.findViewById<View>(tile).performClick()
        return next(home) as BrowseActivity
    }

    private fun BrowseActivity.rows(id: Int): RecyclerView = findViewById(id)

    @Test
    fun categoriesWithCountsAndACategorysItems() {
        val browse = browse(R.id.tileMovies)
        val categories = browse.rows(R.id.categories)
        waitUntil { categories.childCount == 6 && texts(categories).contains("2") }
        assertEquals(listOf("Recently added", "3", "★  Favorites", "0", "Recently watched", "0", "All", "3",
            "Action", "2", "Drama", "1"), texts(categories))
        find(categories, "Action").performClick()
        waitUntil { browse.text(R.id.header) == "Action" }
        assertEquals(listOf("Fast Road", "Night Harbor"), (browse.rows(R.id.grid).adapter as ItemAdapter).items.map { it.name })
        assertEquals("2 movies", browse.text(R.id.subheader))
    }

    @Test
    fun searchFindsAMatchOrSaysThereIsNone() {
        val browse = browse(R.id.tileSeries)
        val grid = browse.rows(R.id.grid)
        waitUntil { grid.childCount == 2 }
        val search = browse.findViewById<EditText>(R.id.search)
        search.setText("OFFICE")
        waitUntil { browse.text(R.id.header) == "“OFFICE”" }
        assertEquals("1 result in All Series", browse.text(R.id.subheader))
        assertTrue("Office Days" in texts(grid))
        search.setText("zzz")
        waitUntil { browse.text(R.id.empty) == "No matches for “zzz”" }
        assertEquals(View.VISIBLE, browse.findViewById<View>(R.id.empty).visibility)
    }

    @Test
    fun longPressMakesAnItemAFavorite() {
        val saved = savePlaylist()
        val browse = browse(R.id.tileMovies, saved)
        val grid = browse.rows(R.id.grid)
        waitUntil { grid.childCount == 3 }
        find(grid, "Night Harbor").performLongClick()
        assertEquals(setOf("MOVIES:302"), store.favorites(saved.id))
        waitUntil { texts(browse.rows(R.id.categories)).take(4) == listOf("Recently added", "3", "★  Favorites", "1") }
    }

    @Test
    fun anUnreachablePanelShowsWhyTheListIsMissing() {
        val browse = browse(R.id.tileLive, store.addPlaylist("Gone", "http://127.0.0.1:9", "demo", "demo123"))
        waitUntil { browse.text(R.id.empty).startsWith("Couldn't load Live TV") }
    }

    @Test
    fun focusedChannelPreviewShowsWhatIsOnNowAndNext() {
        val browse = browse(R.id.tileLive)
        val grid = browse.rows(R.id.grid)
        waitUntil { grid.childCount == 3 }
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        grid.getChildAt(0).requestFocus()
        waitUntil { browse.text(R.id.nowTitle) == "Morning Report" }
        assertEquals("World News", browse.text(R.id.previewChannel))
        assertEquals("The headlines.", browse.text(R.id.nowDesc))
        assertEquals(listOf("Business Hour", "Weather Now"),
            texts(browse.findViewById<View>(R.id.nextList)).filter { !it.contains(":") })
        // The panel serves World News only as its .ts stream; the preview plays and the grid keeps focus.
        waitUntil { browse.findViewById<View>(R.id.previewLogo).visibility == View.GONE }
        assertTrue(grid.hasFocus())
    }
}
