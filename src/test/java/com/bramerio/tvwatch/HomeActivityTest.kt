package com.bramerio.tvwatch

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest : Harness() {

    @Test
    fun showsThePlaylistNameCountsAndAccount() {
        val saved = savePlaylist("Den")
        val home = launch(HomeActivity::class.java, Intent().putExtra("playlist", saved.id))
        assertEquals("Den", home.text(R.id.playlistName))
        waitUntil { home.text(R.id.countSeries) == "2 series" && "Expires" in home.text(R.id.status) }
        assertEquals("3 channels", home.text(R.id.countLive))
        assertEquals("3 movies", home.text(R.id.countMovies))
    }
}
