package com.bramerio.tvwatch

import android.app.Activity
import android.view.View
import android.widget.EditText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AddPlaylistActivityTest : Harness() {

    private fun addScreen(): Activity {
        val picker = launchApp()
        waitUntil { picker.texts().contains("+  Add a playlist") }
        find(picker.window.decorView, "+  Add a playlist").performClick()
        return next(picker)
    }

    private fun Activity.submit(code: String) {
        findViewById<EditText>(R.id.code).setText(code)
        findViewById<View>(R.id.connect).performClick()
    }

    @Test
    fun wrongIdsGetTheServersMessages() {
        val add = addScreen()
        add.submit("AB1")
        assertEquals("Playlist IDs are 6 characters", add.text(R.id.error))
        add.submit("nope99")
        waitUntil { add.text(R.id.error) == "No playlist has the ID NOPE99" }
        add.submit("OFF123")
        waitUntil { add.text(R.id.error) == "Playlist ID OFF123 has been turned off by your provider" }
        System.setProperty("tvwatch.sync", "http://127.0.0.1:9")
        add.submit("LIV3TV")
        waitUntil { add.text(R.id.error) == "Couldn't reach the server. Check your internet and try again." }
        assertEquals(emptyList<Playlist>(), store.playlists())
    }

    @Test
    fun aGoodIdSavesThePlaylistImportsItsStateAndOpensHome() {
        syncServer.putState("LIV3TV", JSONObject().put("favorites", JSONArray(listOf("MOVIES:302"))))
        val add = addScreen()
        add.submit("LIV3TV")
        waitUntil { shadowOf(add).peekNextStartedActivity() != null }
        val home = next(add) as HomeActivity
        assertEquals("Living room", home.text(R.id.playlistName))
        assertEquals(panel.url, store.playlist("LIV3TV")!!.url)
        val favorites = home.findViewById<View>(R.id.rowFavorites)
        waitUntil { "Night Harbor" in texts(favorites) }
    }

    @Test
    fun anOlderPlaylistOfTheSameAccountHandsItsDataOver() {
        synchronized(syncServer) { syncServer.profiles.getValue("LIV3TV").remove("state") }
        val old = savePlaylist("Mine")
        store.toggleFavorite(old.id, Item("401", "Office Days", "", "20", ContentType.SERIES))
        store.savePosition("${old.id}:movie:301", 20_000, 40_000)
        val add = addScreen()
        add.submit("LIV3TV")
        waitUntil { shadowOf(add).peekNextStartedActivity() != null }
        assertEquals(listOf("LIV3TV"), store.playlists().map { it.id })
        assertEquals(setOf("SERIES:401"), store.favorites("LIV3TV"))
        assertEquals(20_000L to 40_000L, store.position("LIV3TV:movie:301"))
        assertNull(store.position("${old.id}:movie:301"))
        // With no state on the server, the handed-over data goes up.
        waitUntil { syncServer.profiles.getValue("LIV3TV").optJSONObject("state") != null }
        assertFalse(store.hasData(old.id))
    }
}
