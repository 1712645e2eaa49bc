/*
 * Drives the playlist picker under Robolectric through the shared Harness. Each test launches the
 * app, waits for the RecyclerView to settle, clicks rows by their text and checks which activity
 * starts next. Playlists are seeded with savePlaylist where a test needs one to exist.
 */
package com.bramerio.tvwatch

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaylistsActivityTest : Harness() {

    @Test
    fun firstStartListsOnlyTheAddEntryWhichOpensAddPlaylist() {
        val picker = launchApp()
        assertTrue(picker is PlaylistsActivity)
        val list = picker.findViewById<RecyclerView>(R.id.list)
        // With no saved playlists, the list holds a single row: the add entry.
        waitUntil { list.childCount == 1 }
        find(list, "+  Add a playlist").performClick()
        assertTrue(next(picker) is AddPlaylistActivity)
    }

    @Test
    fun startReopensTheLastPlaylistUnlessAskedToChoose() {
        val saved = savePlaylist("Kitchen")
        store.lastPlaylistId = saved.id
        // A remembered lastPlaylistId makes the launch forward straight to HomeActivity, with the
        // id passed in the "playlist" extra.
        val started = shadowOf(launchApp()).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, started.component!!.className)
        assertEquals(saved.id, started.getStringExtra("playlist"))

        // The "choose" extra keeps the picker open even though a last playlist is set. The two
        // rows are the saved playlist plus the add entry.
        val picker = launch(PlaylistsActivity::class.java, Intent().putExtra("choose", true))
        waitUntil { picker.findViewById<RecyclerView>(R.id.list).childCount == 2 }
        find(picker.window.decorView, "Kitchen").performClick()
        assertEquals(saved.id, next(picker).intent.getStringExtra("playlist"))
    }

    @Test
    fun longPressRemovesAPlaylistAfterConfirming() {
        val saved = savePlaylist("Bedroom")
        // A favorite is stored so the final check shows that removal also clears the playlist's
        // stored data, not only its entry.
        store.toggleFavorite(saved.id, Item("9", "Nine", "", "", ContentType.MOVIES))
        val picker = launchApp()
        val list = picker.findViewById<RecyclerView>(R.id.list)
        waitUntil { list.childCount == 2 }
        find(list, "Bedroom").performLongClick()
        assertTrue("Remove Bedroom?" in dialogTexts())
        find(latestDialog().window!!.decorView, "Remove").performClick()
        // The count dropping back to one means only the add entry is left.
        waitUntil { list.childCount == 1 }
        assertTrue(store.playlists().isEmpty())
        assertTrue(store.favorites(saved.id).isEmpty())
    }
}
