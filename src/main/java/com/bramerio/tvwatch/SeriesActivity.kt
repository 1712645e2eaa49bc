/*
 * Shows one series from a playlist: a header with cover, favorite toggle, play and reset buttons,
 * a horizontal row of season chips and a horizontal row of episode cards for the selected season.
 * Series details come from SeriesCache. A cached copy that has seasons is drawn at once and
 * refetched in the background when stale; otherwise a coroutine fetches it. show() fills the
 * seasons state, which showSeason, resumeEpisode, updatePlayButton and play all read, so none of
 * them should run before it. Playing hands PlayerActivity a queue of every episode in the series
 * plus the chosen index.
 */
package com.bramerio.tvwatch

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

class SeriesActivity : ComponentActivity(), Remote.Screen {

    private lateinit var store: Store
    private lateinit var playlist: Playlist
    private lateinit var seriesItem: Item
    /**
     * Stays empty until show() runs; onResume checks it before redrawing episodes or the play
     * button.
     */
    private var seasons: List<Season> = emptyList()
    /**
     * Episodes of the selected season, the data behind episodeAdapter; replaced only by
     * showSeason.
     */
    private var episodes: List<Episode> = emptyList()
    private lateinit var seasonList: RecyclerView
    /**
     * Adapter position of the selected season chip; the DPAD key listeners move focus back to that
     * chip.
     */
    private var seasonIndex = 0
    private lateinit var episodeList: RecyclerView
    private lateinit var episodeAdapter: RecyclerView.Adapter<VH>
    private val seasonAdapter = ChipAdapter { showSeason(it) }

    /**
     * Built from the title extra, so a missing title yields "Looking at " with nothing after it.
     */
    override val screenLabel: String get() = "Looking at ${intent.getStringExtra("title").orEmpty()}"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series)
        wireBack()
        store = Store(this)
        // With no matching playlist the activity finishes and onCreate returns before any view is
        // wired; finish() returns Unit, so it can sit after return.
        playlist = store.playlist(intent.getStringExtra("playlist").orEmpty()) ?: return finish()
        val seriesId = intent.getStringExtra("seriesId")!!
        val title = intent.getStringExtra("title").orEmpty()
        val cover = intent.getStringExtra("cover").orEmpty()
        // Series item rebuilt from the extras; its favKey and id feed favorites, history and each
        // queued Watch record.
        seriesItem = Item(seriesId, title, cover, "", ContentType.SERIES)

        findViewById<TextView>(R.id.title).text = title
        findViewById<ImageView>(R.id.cover).load(cover)
        findViewById<ImageView>(R.id.backdrop).load(cover)
        val favBtn = findViewById<TextView>(R.id.favorite)
        // Rereads the store's favorites on each call, so the label follows the result of the
        // toggle below.
        fun updateFav() {
            val isFav = store.favorites(playlist.id).contains(seriesItem.favKey)
            favBtn.text = if (isFav) "In favorites" else "Favorite"
        }
        updateFav()
        // toggleFavorite returns true when the series was added, which picks the toast text.
        favBtn.setOnClickListener { val added = store.toggleFavorite(playlist.id, seriesItem); Toast.makeText(this, if (added) "★  Added to favorites" else "Removed from favorites", Toast.LENGTH_SHORT).show(); updateFav() }

        seasonList = findViewById(R.id.seasons)
        seasonList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        seasonList.adapter = seasonAdapter

        episodeList = findViewById(R.id.episodes)
        episodeList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // With animations turned off, the notifyDataSetChanged calls on season switch and resume
        // redraw cards directly.
        episodeList.itemAnimator = null
        episodeAdapter = object : RecyclerView.Adapter<VH>() {
            override fun getItemCount() = episodes.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
                val vh = VH(parent.inflate(R.layout.item_episode))
                vh.itemView.zoomOnFocus(1.05f)
                return vh
            }
            override fun onBindViewHolder(h: VH, position: Int) {
                val ep = episodes[position]
                h.itemView.findViewById<TextView>(R.id.number).text = "E${ep.number}"
                h.itemView.findViewById<TextView>(R.id.duration).apply { text = ep.duration; visibility = if (ep.duration.isBlank()) View.GONE else View.VISIBLE }
                h.name.text = ep.title.ifBlank { "Episode ${ep.number}" }
                h.itemView.findViewById<TextView>(R.id.plot).text = ep.plot
                h.image.load(ep.image.ifBlank { cover })
                val key = Nav.episodeKey(playlist.id, ep)
                val progress = store.progress(key)
                // Progress is a fraction of the episode: 0.37 shows the bar at 37, and 0 hides it.
                h.watched.visibility = if (progress > 0f) View.VISIBLE else View.GONE
                h.watched.progress = (progress * 100).toInt()
                val done = store.isWatched(key)
                h.itemView.findViewById<View>(R.id.watchedBadge).visibility = if (done) View.VISIBLE else View.GONE
                // Finished episodes get the badge and a dimmed image.
                h.image.alpha = if (done) 0.55f else 1f
                h.itemView.setOnClickListener { play(ep) }
                // UP on an episode card focuses the selected season chip; if that chip has no
                // laid-out holder the listener returns false and normal focus search runs.
                h.itemView.setOnKeyListener { _, code, event ->
                    code == KeyEvent.KEYCODE_DPAD_UP && event.action == KeyEvent.ACTION_DOWN &&
                        seasonList.findViewHolderForAdapterPosition(seasonIndex)?.itemView?.requestFocus() ?: false
                }
            }
        }
        episodeList.adapter = episodeAdapter

        // Auto-play only on a fresh start, not when the activity is recreated.
        val autoPlay = intent.getBooleanExtra("autoplay", false) && savedInstanceState == null
        val cached = SeriesCache.cached(this, playlist, seriesId)
        if (cached != null && cached.seasons.isNotEmpty()) {
            show(cached, autoPlay)
            // Refresh a stale cache in the background; redraw only if the episode count changed.
            if (!SeriesCache.isFresh(this, playlist, seriesId)) {
                lifecycleScope.launch {
                    // Fetch failures are dropped here, leaving the cached view on screen.
                    val fresh = runCatching { SeriesCache.fetch(this@SeriesActivity, playlist, seriesId).await() }.getOrNull() ?: return@launch
                    // Redraws only when the total episode count across all seasons differs, and
                    // never autoplays, so a refresh cannot start playback a second time.
                    if (fresh.seasons.sumOf { it.episodes.size } != seasons.sumOf { it.episodes.size }) show(fresh, autoPlay = false)
                }
            }
        } else {
            lifecycleScope.launch {
                // runCatching keeps the exception so its message can be shown below.
                val result = runCatching { SeriesCache.fetch(this@SeriesActivity, playlist, seriesId).await() }
                val info = result.getOrNull()
                if (info == null || info.seasons.isEmpty()) {
                    findViewById<View>(R.id.progress).visibility = View.GONE
                    findViewById<TextView>(R.id.empty).apply {
                        visibility = View.VISIBLE
                        text = result.exceptionOrNull()?.let { "Couldn't load episodes: ${it.message}" } ?: "No episodes found"
                    }
                } else show(info, autoPlay)
            }
        }
        findViewById<View>(R.id.reset).setOnClickListener {
            Popup.confirm(this, "Reset this series?",
                "Clears watched marks and progress for every episode in every season, so you can watch it again from the start.",
                "Reset series") {
                // Clears progress for the episode keys of every season, not just the one on
                // screen.
                store.resetProgress(getAllEpisodes().map { Nav.episodeKey(playlist.id, it) })
                store.removeHistory(playlist.id, ContentType.SERIES, seriesItem.id); Toast.makeText(this, "Series reset", Toast.LENGTH_SHORT).show()
                // Returns selection to the first season and recomputes the play button from the
                // now empty progress.
                seasonAdapter.selected = 0; showSeason(0); updatePlayButton()
                findViewById<View>(R.id.play).requestFocus()
            }
        }
    }

    /**
     * Resets the selected season to the one holding the resume episode, so a refetch also moves
     * the selection.
     */
    private fun show(info: SeriesInfo, autoPlay: Boolean) {
        findViewById<View>(R.id.progress).visibility = View.GONE
        findViewById<View>(R.id.empty).visibility = View.GONE
        seasons = info.seasons
        if (info.backdrop.isNotBlank()) findViewById<ImageView>(R.id.backdrop).load(info.backdrop)
        findViewById<TextView>(R.id.plot).text = info.plot
        // One stats line: year, genre, rating and season count.
        findViewById<TextView>(R.id.meta).text = listOf(info.year, info.genre,
            info.rating.takeIf { it.isNotBlank() }?.let { "★ ${it.take(3)}" }.orEmpty(),
            "${seasons.size} season${if (seasons.size == 1) "" else "s"}")
            .filter { it.isNotBlank() }.joinToString("   ·   ")
        seasonAdapter.rows = seasons.map { "Season ${it.number}" }
        val resume = resumeEpisode()
        // indexOfFirst gives -1 when no season contains the resume episode, which falls back to
        // season 0.
        val index = if (resume == null) 0 else seasons.indexOfFirst { resume in it.episodes }.takeIf { it >= 0 } ?: 0
        seasonAdapter.selected = index
        seasonList.scrollToPosition(index)
        showSeason(index)
        // DOWN from play/favorite goes to the selected season.
        for (id in listOf(R.id.play, R.id.favorite)) {
            findViewById<View>(id).setOnKeyListener { _, code, event ->
                code == KeyEvent.KEYCODE_DPAD_DOWN && event.action == KeyEvent.ACTION_DOWN &&
                    seasonList.findViewHolderForAdapterPosition(seasonIndex)?.itemView?.requestFocus() ?: false
            }
        }
        updatePlayButton()
        val playBtn = findViewById<View>(R.id.play)
        // Posted so focus is requested after the new layout pass.
        playBtn.post { playBtn.requestFocus() }
        if (autoPlay) {
            // Autoplay starts the same episode the play button offers: the resume episode, else
            // the series' first.
            val first = resumeEpisode() ?: getAllEpisodes().first()
            play(first)
        }
    }

    /**
     * Coming back from the player, rebinding picks up new progress and watched marks, and the play
     * button its new target.
     */
    override fun onResume() { super.onResume(); if (seasons.isNotEmpty()) { episodeAdapter.notifyDataSetChanged(); updatePlayButton() } }

    private fun showSeason(index: Int) {
        seasonIndex = index
        episodes = seasons[index].episodes
        episodeAdapter.notifyDataSetChanged()
        // Each season switch starts the episode row at its first card.
        episodeList.scrollToPosition(0)
    }

    private fun getAllEpisodes() = seasons.flatMap { it.episodes }

    /**
     * Chooses in order: the episode named by the series' history entry if still listed; null when
     * no episode has progress; otherwise the first episode not marked watched.
     */
    private fun resumeEpisode(): Episode? {
        val eps = getAllEpisodes()
        store.historyFor(playlist.id, ContentType.SERIES, seriesItem.id)
            ?.let { h -> eps.firstOrNull { it.id == h.episodeId }?.let { return it } }
        if (eps.none { store.progress(Nav.episodeKey(playlist.id, it)) > 0f }) return null
        return eps.firstOrNull { !store.isWatched(Nav.episodeKey(playlist.id, it)) }
    }

    private fun label(ep: Episode): String {
        // Looks up the season containing the episode, e.g. episode 5 of season 2 gives "S2 E5".
        val season = seasons.first { ep in it.episodes }
        return "S${season.number} E${ep.number}"
    }

    private fun updatePlayButton() {
        val btn = findViewById<TextView>(R.id.play)
        val resume = resumeEpisode()
        val ep = resume ?: getAllEpisodes().first()
        val pos = store.position(Nav.episodeKey(playlist.id, ep))
        // With a resume episode, a saved position gives "Resume S1 E3" and no position gives
        // "Continue with S1 E3"; with none, the first episode gives "Play S1 E1".
        btn.text = when {
            resume != null && pos != null -> "Resume ${label(ep)}"
            resume != null -> "Continue with ${label(ep)}"
            else -> "Play ${label(ep)}"
        }
        btn.visibility = View.VISIBLE
        btn.setOnClickListener { play(ep) }
        // Only show Reset when there's progress to clear.
        val active = getAllEpisodes().any { store.progress(Nav.episodeKey(playlist.id, it)) > 0f } || resume != null
        findViewById<View>(R.id.reset).visibility = if (active) View.VISIBLE else View.GONE
    }

    private fun play(ep: Episode) {
        val xt = Xtream(playlist)
        val all = getAllEpisodes()
        // The queue lists episodes of all seasons in order; each item carries a Watch record so
        // the player can save history and progress per episode.
        val queue = all.map { episode ->
            PlayerActivity.QueueItem(
                xt.episodeUrl(episode), seriesItem.name, "${label(episode)}  ·  ${episode.title.ifBlank { "Episode ${episode.number}" }}",
                Nav.episodeKey(playlist.id, episode), episode.image.ifBlank { seriesItem.image },
                Watch(playlist.id, ContentType.SERIES, seriesItem.id, seriesItem.name, seriesItem.image,
                    episodeId = episode.id, episodeLabel = label(episode), progressKey = Nav.episodeKey(playlist.id, episode)),
            )
        }
        // The queue is set on PlayerActivity before the launch, and queueIndex is the episode's
        // position in the flattened list.
        PlayerActivity.setQueue(queue)
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("queueIndex", all.indexOf(ep)))
    }
}
