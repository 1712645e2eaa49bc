/*
 * Checks how Sync moves a synced playlist's state to and from the Harness sync server, whose
 * profiles map is read and changed under its lock. synced saves the profile-backed playlist.
 * serverFavorites reads the uploaded favorites as JSON text, or null when no state has arrived
 * yet. The tests cover the debounced push, a pull while a push is refused, and HomeActivity
 * pulling on resume and leaving when the profile is gone.
 */
package com.bramerio.tvwatch

import android.view.View
import com.bramerio.tvwatch.stubs.StubServer
import com.sun.net.httpserver.HttpExchange
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncTest : Harness() {

    private fun synced() = store.saveSynced("LIV3TV", "Living room", panel.url, "demo", "demo123")

    private fun serverFavorites() = syncServer.profiles.getValue("LIV3TV").optJSONObject("state")
        ?.optJSONArray("favorites")?.toString()

    @Test
    fun aToggledFavoriteReachesTheServerAfterTheDebounce() {
        // Removing the stored state lets the test tell when the first upload lands.
        synchronized(syncServer) { syncServer.profiles.getValue("LIV3TV").remove("state") }
        val playlist = synced()
        store.toggleFavorite(playlist.id, Item("201", "Sports One", "", "2", ContentType.LIVE))
        store.toggleFavorite(playlist.id, Item("102", "City News", "", "1", ContentType.LIVE))
        // One second after the toggles nothing has been sent yet, so the push waits out a longer
        // debounce.
        Thread.sleep(1000)
        assertEquals(null, serverFavorites())
        waitUntil { serverFavorites() != null }
        assertEquals(setOf("LIVE:201", "LIVE:102"), store.favorites("LIV3TV"))
        val sent = JSONArray(serverFavorites())
        // The upload is compared as a set, so its order does not matter.
        assertEquals(setOf("LIVE:201", "LIVE:102"), (0 until sent.length()).map { sent.getString(it) }.toSet())
    }

    @Test
    fun aPullKeepsUnsentChangesWhenTheirPushIsRefused() {
        val playlist = synced()
        store.toggleFavorite(playlist.id, Item("201", "Sports One", "", "2", ContentType.LIVE))
        // A server that refuses uploads and holds newer state from another device.
        val refusing = object : StubServer() {
            override fun handle(ex: HttpExchange) = if (ex.requestMethod == "PUT") ex.send(503, "") else ex.send(200,
                JSONObject().put("id", "LIV3TV").put("name", "Living room").put("server", panel.url).put("username", "demo")
                    .put("password", "demo123").put("stateUpdatedAt", System.currentTimeMillis())
                    .put("state", JSONObject().put("favorites", JSONArray(listOf("SERIES:401")))).toString())
        }.start()
        try {
            System.setProperty("tvwatch.sync", refusing.url)
            runBlocking { Sync.pull(playlist) }
            // The refused push leaves the local toggle unsent, and the pull does not replace it
            // with the server's set.
            assertEquals(setOf("LIVE:201"), store.favorites("LIV3TV"))
        } finally {
            refusing.stop()
        }
    }

    @Test
    fun homePullsServerStateOnResumeAndLeavesForAnIdThatIsGone() {
        store.lastPlaylistId = synced().id
        // The launch forwards to HomeActivity, and building it from that intent gives a controller
        // whose pause and resume the test can drive.
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(launchApp()).nextStartedActivity).setup()
        waitUntil { home.get().text(R.id.countSeries) == "2 series" }
        syncServer.putState("LIV3TV", JSONObject().put("favorites", JSONArray(listOf("SERIES:401"))))
        // Resuming triggers a pull that brings the server's new favorite into the favorites row.
        home.pause().resume()
        waitUntil { "Office Days" in texts(home.get().findViewById<View>(R.id.rowFavorites)) }

        // With the profile removed, the next resume sends the user to the picker in choose mode.
        // The finally block puts the profile back for the other tests.
        val removed = synchronized(syncServer) { syncServer.profiles.remove("LIV3TV")!! }
        try {
            home.pause().resume()
            waitUntil { shadowOf(home.get()).peekNextStartedActivity() != null }
            val picker = shadowOf(home.get()).nextStartedActivity
            assertEquals(PlaylistsActivity::class.java.name, picker.component!!.className)
            assertTrue(picker.getBooleanExtra("choose", false))
        } finally {
            synchronized(syncServer) { syncServer.profiles["LIV3TV"] = removed }
        }
    }
}
