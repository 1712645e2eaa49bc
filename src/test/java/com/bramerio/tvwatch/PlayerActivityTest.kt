package com.bramerio.tvwatch

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest : Harness() {

    /** The player that [from] started, playing. */
    private fun playerFrom(from: Activity): ActivityController<PlayerActivity> {
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(from).nextStartedActivity).setup()
        waitUntil { controller.get().player().isPlaying }
        return controller
    }

    private fun Activity.player(): Player = findViewById<PlayerView>(R.id.playerView).player!!

    private fun row(activity: Activity, id: Int, name: String): View {
        val row = activity.findViewById<RecyclerView>(id)
        waitUntil { row.isShown && name in texts(row) }
        return find(row, name)
    }

    @Test
    fun aMovieLeftAfterASeekResumesFromContinueWatching() {
        val home = openHome()
        row(home, R.id.rowRecent, "Fast Road").performClick()
        val movie = playerFrom(home)
        assertEquals("Fast Road", movie.get().text(R.id.title))
        movie.get().player().seekTo(20_000)
        waitUntil { movie.get().player().currentPosition >= 20_500 }
        movie.pause().stop().destroy()

        val again = openHome(store.playlists().single())
        val card = row(again, R.id.rowContinue, "Fast Road")
        assertTrue("1m left" in texts(card))
        card.performClick()
        val resumed = playerFrom(again)
        assertTrue(resumed.get().player().currentPosition >= 20_000)
    }

    @Test
    fun anEpisodeQueueRunsOnAndMarksTheFirstWatched() {
        val saved = savePlaylist()
        val series = openSeries(saved, "Office Days")
        waitUntil { series.findViewById<View>(R.id.play).isShown }
        series.findViewById<View>(R.id.play).performClick()
        val player = playerFrom(series).get()
        assertTrue(player.text(R.id.subtitle).startsWith("S1 E1"))
        player.player().seekTo(38_000)
        waitUntil { player.text(R.id.subtitle).startsWith("S1 E2") }
        assertTrue(store.isWatched("${saved.id}:ep:5001"))
        assertEquals("5002", store.historyFor(saved.id, ContentType.SERIES, "401")!!.episodeId)
    }

    @Test
    fun aLiveListZapsToTheNextChannel() {
        val saved = savePlaylist()
        val home = openHome(saved)
        home.findViewById<View>(R.id.tileLive).performClick()
        val browse = next(home)
        row(browse, R.id.grid, "World News").performClick()
        val live = playerFrom(browse).get()
        assertEquals("World News", live.text(R.id.title))
        live.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals("City News", live.text(R.id.title))
        waitUntil { live.player().isPlaying }
        assertEquals(listOf("LIVE:102", "LIVE:101"), store.recentlyWatched(saved.id))
    }
}
