package com.bramerio.tvwatch

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest : Harness() {

    @Test
    fun showsCountsAccountRecentAndFavoritesAndRefreshes() {
        val saved = savePlaylist("Den")
        store.toggleFavorite(saved.id, Item("303", "Quiet Fields", "", "11", ContentType.MOVIES))
        val home = openHome(saved)
        assertEquals("Den", home.text(R.id.playlistName))
        waitUntil { home.text(R.id.countSeries) == "2 series" && "Expires" in home.text(R.id.status) }
        assertEquals("3 channels", home.text(R.id.countLive))
        assertEquals("3 movies", home.text(R.id.countMovies))
        // Newest first, movies and series together.
        val recent = home.findViewById<RecyclerView>(R.id.rowRecent)
        waitUntil { (recent.adapter as ItemAdapter).items.size == 5 }
        assertEquals(listOf("Fast Road", "Office Days", "Empty Show", "Night Harbor", "Quiet Fields"),
            (recent.adapter as ItemAdapter).items.map { it.name })
        val favorites = home.findViewById<RecyclerView>(R.id.rowFavorites)
        waitUntil { favorites.childCount == 1 }
        assertTrue("Quiet Fields" in texts(favorites))

        // A second Refresh while the first still waits for live TV: the cut-off load writes nothing.
        val liveLock = Repo.locks.getValue(ContentType.LIVE)
        assertTrue(liveLock.tryLock())
        home.findViewById<View>(R.id.refresh).performClick()
        home.findViewById<View>(R.id.refresh).performClick()
        idle(300)
        val counts = listOf(home.text(R.id.countLive), home.text(R.id.countMovies))
        liveLock.unlock()
        assertEquals(listOf("Updating…", "3 movies"), counts)
        waitUntil { home.text(R.id.countSeries) == "2 series" }
    }

    @Test
    fun accountLineTellsAnEndedSubscriptionAndAnOfflinePanel() {
        val lapsed = openHome(savePlaylist("Old", "lapsed", "lapsed123"))
        waitUntil { "Subscription ended" in lapsed.text(R.id.status) }
        val offline = openHome(store.addPlaylist("Gone", "http://127.0.0.1:9", "demo", "demo123"))
        waitUntil { "Offline" in offline.text(R.id.status) }
        assertEquals("Couldn't load", offline.text(R.id.countMovies))
    }
}
