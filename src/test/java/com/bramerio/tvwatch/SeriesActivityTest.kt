/*
 * Opens a series through the Harness and checks its season and episode lists, the play button
 * label driven by stored progress, and the reset action that clears that progress. Progress is
 * stored under Nav.episodeKey for the episode ids the series contains.
 */
package com.bramerio.tvwatch

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SeriesActivityTest : Harness() {

    @Test
    fun showsSeasonsAndEpisodesAndResetClearsProgress() {
        val saved = savePlaylist()
        // Only the episode id and season feed this key; the other fields are blank.
        val first = Nav.episodeKey(saved.id, Episode("5001", "", 1, "", "", "", ""))
        // A position of 60 s into a 22-minute episode makes the play button offer to resume S1 E1.
        store.savePosition(first, 60_000, 1_320_000)
        store.markWatched(Nav.episodeKey(saved.id, Episode("5002", "", 2, "", "", "", "")))
        val series = openSeries(saved, "Office Days")
        val seasons = series.findViewById<RecyclerView>(R.id.seasons)
        val episodes = series.findViewById<RecyclerView>(R.id.episodes)
        waitUntil { seasons.childCount == 2 && episodes.childCount == 2 }
        assertEquals(listOf("Season 1", "Season 2"), texts(seasons))
        assertTrue("Pilot" in texts(episodes))
        assertEquals("Resume S1 E1", series.text(R.id.play))
        // Choosing Season 2 swaps the episode list to that season's single episode.
        find(seasons, "Season 2").performClick()
        waitUntil { episodes.childCount == 1 }
        assertTrue("Back Again" in texts(episodes))

        // Reset asks for confirmation. Once confirmed, positions and watched marks are gone, the
        // button returns to "Play S1 E1" and reset is hidden.
        series.findViewById<View>(R.id.reset).performClick()
        find(latestDialog().window!!.decorView, "Reset series").performClick()
        assertEquals(null, store.position(first))
        assertFalse(store.isWatched(Nav.episodeKey(saved.id, Episode("5002", "", 2, "", "", "", ""))))
        assertEquals("Play S1 E1", series.text(R.id.play))
        assertEquals(View.GONE, series.findViewById<View>(R.id.reset).visibility)
    }
}
