package com.bramerio.tvwatch

import android.os.Bundle
import android.view.KeyEvent
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

/**
 * Full-screen playback. Queue mode (`queueIndex`) plays movies or episodes from [setQueue] and
 * keeps their resume points; live mode (`playlist` + `channelIndex`) plays channels from
 * [setChannels] and zaps with D-pad or channel up and down.
 */
class PlayerActivity : ComponentActivity(), Remote.Screen {

    data class QueueItem(
        val url: String,
        val title: String,
        val subtitle: String,
        val progressKey: String,
        val cover: String,
        val watch: Watch,
    )

    companion object {
        // Handed over statically, as the lists can be too large for an intent.
        private var queue: List<QueueItem> = emptyList()
        private var channels: List<Item> = emptyList()

        fun setQueue(list: List<QueueItem>) { queue = list }
        fun setChannels(list: List<Item>) { channels = list }
    }

    override val screenLabel get() = "Watching ${findViewById<TextView>(R.id.title).text}"

    private lateinit var store: Store
    private lateinit var player: ExoPlayer
    /** Set in live mode only. */
    private var live: Playlist? = null
    private var index = 0
    private var triedTs = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        store = Store(this)
        live = intent.getStringExtra("playlist")?.let { store.playlist(it) }
        index = intent.getIntExtra(if (live != null) "channelIndex" else "queueIndex", 0)

        val source = DefaultHttpDataSource.Factory()
            .setUserAgent(USER_AGENT)
            .setAllowCrossProtocolRedirects(true)
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(source))
            .build()
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setPreferredAudioLanguage(store.audioLanguage)
            .setPreferredTextLanguage(store.subtitleLanguage)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !store.subtitlesOn)
            .build()
        findViewById<PlayerView>(R.id.playerView).player = player
        player.addListener(object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (!playWhenReady) savePosition()
            }

            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED && live == null) {
                    savePosition()
                    // Runs on to the next item of the queue; after the last one the player closes.
                    if (index + 1 < queue.size) { index++; start() } else finish()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                val playlist = live ?: return
                // As in the preview, the TS URL is tried once after an error.
                if (!triedTs) {
                    triedTs = true
                    play(Xtream(playlist).liveTsUrl(channels[index]))
                }
            }
        })
        start()
        player.playWhenReady = true
    }

    /** Plays the current queue item or channel and records it as watched. */
    private fun start() {
        val playlist = live
        if (playlist != null) {
            val ch = channels.getOrNull(index) ?: return finish()
            show(ch.name, "Live")
            record(Watch(playlist.id, ContentType.LIVE, ch.id, ch.name, ch.image,
                progressKey = "${playlist.id}:live:${ch.id}"))
            triedTs = false
            play(Xtream(playlist).liveUrl(ch))
        } else {
            val item = queue.getOrNull(index) ?: return finish()
            show(item.title, item.subtitle)
            record(item.watch)
            play(item.url, store.position(item.progressKey)?.first ?: 0L)
        }
    }

    private fun show(title: String, subtitle: String) {
        findViewById<TextView>(R.id.title).text = title
        findViewById<TextView>(R.id.subtitle).text = subtitle
    }

    private fun record(w: Watch) {
        store.updateHistory(w)
        store.addRecentlyWatched(w.playlistId, w.type, w.id)
    }

    private fun play(url: String, startMs: Long = 0L) {
        player.setMediaItem(MediaItem.fromUri(url), startMs)
        player.prepare()
    }

    /** Saves the resume point of the current queue item; live channels have none. */
    private fun savePosition() {
        if (live != null) return
        val item = queue.getOrNull(index) ?: return
        val duration = player.duration.takeIf { it != C.TIME_UNSET } ?: return
        store.savePosition(item.progressKey, player.currentPosition, duration)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val step = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> -1
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> 1
            else -> 0
        }
        // In live mode these keys zap instead of reaching the player's controls.
        if (live == null || step == 0) return super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_DOWN && index + step in channels.indices) {
            index += step
            start()
        }
        return true
    }

    override fun onStop() {
        player.playWhenReady = false
        // Pending changes go up now rather than after the sync debounce.
        Sync.flush(live?.id ?: queue.getOrNull(index)?.watch?.playlistId)
        super.onStop()
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }
}
