/*
 * Takes a six-character playlist ID, fetches its profile from the sync service, saves it as a
 * synced playlist and opens that playlist's home. The connect button and the keyboard's Done or
 * Enter action both call the same local submit(). It checks the length, then disables connect and
 * shows progress while a coroutine runs. Afterwards it restores both and either navigates or shows
 * an error.
 */
package com.bramerio.tvwatch

import android.os.Bundle
import android.text.InputFilter
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Adds a synced playlist by its 6-character ID, then opens its home.
 */
class AddPlaylistActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_playlist)
        wireBack()

        val code = findViewById<EditText>(R.id.code)
        // Input is capped at six characters and uppercased as typed. Submit still trims and
        // uppercases before the length check.
        code.filters = arrayOf<InputFilter>(InputFilter.AllCaps(), InputFilter.LengthFilter(6))
        val connect = findViewById<TextView>(R.id.connect)
        val progress = findViewById<ProgressBar>(R.id.progress)
        val error = findViewById<TextView>(R.id.error)

        fun submit() {
            // Done or Enter on the keyboard submits too, so a disabled connect means a fetch runs.
            if (!connect.isEnabled) return
            val value = code.text.toString().trim().uppercase()
            if (value.length < 6) {
                error.text = "Playlist IDs are 6 characters"
                code.requestFocus()
                return
            }
            error.text = ""
            progress.visibility = View.VISIBLE
            connect.isEnabled = false

            lifecycleScope.launch {
                val result = runCatching {
                    val remote = Sync.fetchProfile(value)
                    val store = Store(this@AddPlaylistActivity)
                    // A playlist with no code, the same username and the same server after
                    // Xtream.normalizeUrl counts as the local copy of this remote profile. It is
                    // looked up before saveSynced runs.
                    val matching = store.playlists().firstOrNull {
                        it.code == null &&
                            it.username == remote.username &&
                            Xtream.normalizeUrl(it.url) == Xtream.normalizeUrl(remote.server)
                    }
                    store.saveSynced(remote.id, remote.name, remote.server, remote.username, remote.password)
                    // Data moves from the matching playlist to the new synced ID only when the
                    // remote profile carries no state.
                    if (matching != null && remote.state == null) store.migrate(matching.id, remote.id)
                    Sync.adopt(remote)
                    remote
                }
                // These run after both success and failure, because runCatching turns any thrown
                // error into a Result instead of escaping the coroutine.
                progress.visibility = View.GONE
                connect.isEnabled = true
                result
                    .onSuccess { remote -> PlaylistsActivity.openHome(this@AddPlaylistActivity, remote.id) }
                    .onFailure { failure ->
                        error.text = when (failure) {
                            is Sync.NotFound, is Sync.Blocked -> failure.message
                            else -> "Couldn't reach the server. Check your internet and try again."
                        }
                    }
            }
        }

        connect.setOnClickListener { submit() }
        // Returning true consumes the action. Any other action returns false and is left to
        // default handling.
        code.setOnEditorActionListener { _, action, event ->
            if (action == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                submit()
                true
            } else false
        }
        code.requestFocus()
    }
}
