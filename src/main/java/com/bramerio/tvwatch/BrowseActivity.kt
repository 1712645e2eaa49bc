/*
 * Shows one content type of a playlist as a list of rows on the left and a grid of the selected
 * row's items, with a search box that filters within that row. `load()` fetches the catalog
 * through `Repo` and builds the rows. `refreshCounts()` and `applyFilter()` then do their work on
 * `Dispatchers.Default` and push results into the category adapter and the grid. The two methods
 * share the `content`, `rows` and `current` fields. Each new filter or count job cancels the
 * previous one, so only the newest result reaches the screen. Opening an item drops the whole
 * catalog, and `onResume` reloads it. For live TV, an inline preview player and guide panel follow
 * the focused channel and are released on pause.
 */
package com.bramerio.tvwatch

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Category list plus a grid of the selected category's items. */
class BrowseActivity : ComponentActivity(), Remote.Screen {

    /**
     * `type` is assigned in onCreate after the playlist lookup, which can finish the activity and
     * return first, so the label checks initialization before reading it.
     */
    override val screenLabel: String get() = if (::type.isInitialized) "Browsing ${type.title}" else "Browsing"

    private lateinit var store: Store
    private lateinit var playlist: Playlist
    private lateinit var type: ContentType
    /**
     * Null until `load()` succeeds and again after the catalog is released; every method that
     * needs it returns early while it is null.
     */
    private var content: Content? = null
    /**
     * Special rows come first, then one row per provider category; `current` indexes into this
     * list.
     */
    private var rows = emptyList<Row>()
    /**
     * Both jobs are kept so that a newer run can cancel an older one before it overwrites the
     * screen with stale results.
     */
    private var filterJob: Job? = null
    private var countsJob: Job? = null

    private lateinit var header: TextView
    private lateinit var subheader: TextView
    private lateinit var empty: TextView
    private lateinit var search: EditText
    private lateinit var grid: RecyclerView
    private val categoryAdapter = CategoryAdapter { showRow(it) }
    private lateinit var gridAdapter: ItemAdapter
    /**
     * Read with getOrNull everywhere, because `rows` can be emptied by the release while `current`
     * keeps its old value.
     */
    private var current = 0 // index into [rows]

    /** True once the grid adapter has been released as the user opened an item. */
    private var reloadAfterStop = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browse)
        wireBack("Home")
        store = Store(this)
        // An absent extra becomes an empty id; if the store has no such playlist, the activity
        // finishes and onCreate returns with nothing else set up.
        playlist = store.playlist(intent.getStringExtra("playlist") ?: "") ?: return finish()
        // The type extra is required: a missing extra throws at `!!`, and a name that is not a
        // ContentType constant throws in valueOf.
        type = intent.getStringExtra("type")!!.let { ContentType.valueOf(it) }

        findViewById<TextView>(R.id.typeTitle).text = type.title
        findViewById<ImageView>(R.id.typeIcon).setImageResource(
            when (type) {
                ContentType.LIVE -> R.drawable.ic_live
                ContentType.MOVIES -> R.drawable.ic_movies
                ContentType.SERIES -> R.drawable.ic_series
            },
        )
        header = findViewById(R.id.header)
        subheader = findViewById(R.id.subheader)
        empty = findViewById(R.id.empty)
        search = findViewById(R.id.search)
        grid = findViewById(R.id.grid)

        findViewById<RecyclerView>(R.id.categories).apply {
            layoutManager = LinearLayoutManager(this@BrowseActivity)
            adapter = categoryAdapter
        }

        // The click handler hands Nav the full current item list and the position, and only then
        // releases the catalog, so the list is passed on before it is cleared. The lambda reads
        // `gridAdapter` lazily, which is why it can refer to the adapter it is being passed to.
        gridAdapter = ItemAdapter(store, playlist.id, { _, pos -> Nav.open(this, playlist, gridAdapter.items, pos); releaseCatalogForNextScreen() }, {
            refreshCounts()
            // Unfavoriting something shouldn't leave it sitting on screen.
            if (rows.getOrNull(current)?.special == Special.FAVORITES) applyFilter()
        })
        // In the recently watched row, holding OK offers to remove the item from it.
        gridAdapter.onLongPress = { item ->
            if (rows.getOrNull(current)?.special == Special.WATCHED) {
                // Removes the item from recently watched, then refreshes favorite marks, row
                // counts and the grid. Returning true consumes the long press; other rows return
                // false and leave it unhandled here.
                watchedItemMenu(store, playlist.id, item, "Remove from recently watched",
                    { store.removeRecentlyWatched(playlist.id, item.favKey) },
                    { gridAdapter.refreshFavorites(); refreshCounts(); applyFilter() },
                )
                true
            } else false
        }
        // One column for live channels, a seven-wide grid otherwise.
        grid.layoutManager = GridLayoutManager(this, if (type == ContentType.LIVE) 1 else 7)
        // Runs before the adapter is attached, and installs the focus callback that drives the
        // preview.
        if (type == ContentType.LIVE) setupPreview()
        grid.adapter = gridAdapter
        // With no item animator, replacing the item list shows the new grid at once, with no
        // change animations.
        grid.itemAnimator = null

        search.hint = "Search ${type.title}"
        // The guide button is shown only for live TV.
        if (type == ContentType.LIVE) {
            findViewById<View>(R.id.guideBtn).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    // The channel list is handed over through a field on GuideActivity rather than
                    // the intent. The category label is the header text, which during a search is
                    // the quoted query.
                    GuideActivity.channels = gridAdapter.items
                    startActivity(Intent(this@BrowseActivity, GuideActivity::class.java).putExtra("playlist", playlist.id).putExtra("category", header.text.toString()))
                }
            }
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Debounce: each edit cancels the pending filter and schedules a new one, so
                // typing "news" quickly filters once, 300 ms after the last key.
                handler.removeCallbacks(delayedFilter)
                handler.postDelayed(delayedFilter, 300)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        search.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_DONE -> {
                    // Hide the keyboard, filter now and move focus to the first result.
                    (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(search.windowToken, 0)
                    applyFilter()
                    // Posted so focus is requested after the grid lays out the new results;
                    // getChildAt(0) is the first visible cell, or null when there are no results.
                    grid.post { grid.getChildAt(0)?.requestFocus() }
                    true
                }
                else -> false
            }
        }

        load()
    }

    override fun onResume() {
        super.onResume()
        // The catalog was released when an item was opened; reload it.
        if (reloadAfterStop) {
            // Cleared first so that later resumes take the normal path below.
            reloadAfterStop = false
            // `releaseCatalogForNextScreen` detached the adapter, so it is reattached here. This
            // path returns early, because `load()` rebuilds the counts and the grid anyway. The
            // preview channel is forgotten, so focusing that channel again restarts its preview.
            grid.adapter = gridAdapter
            previewItem = null
            load()
            return
        }

        // onPause released the player, but `previewItem` survives, so the same channel's preview
        // restarts 900 ms after returning.
        if (type == ContentType.LIVE && previewItem != null) {
            handler.removeCallbacks(startPreview)
            handler.postDelayed(startPreview, 900)
        }
        // A non-null `content` means the catalog is loaded; favorite marks and counts are
        // refreshed in case they changed on another screen.
        content?.let {
            gridAdapter.refreshFavorites()
            refreshCounts()
        }
    }

    /**
     * Order matters: the jobs are cancelled first so they cannot refill the lists cleared below.
     * Detaching the adapter and clearing the recycled view pool drop the bound views, and
     * `Repo.clearMemory()` drops the cached catalog. The flag makes onResume call `load()` again.
     */
    private fun releaseCatalogForNextScreen() {
        filterJob?.cancel()
        countsJob?.cancel()
        content = null
        rows = emptyList()
        gridAdapter.items = emptyList()
        grid.adapter = null
        grid.recycledViewPool.clear()
        categoryAdapter.rows = emptyList()
        Repo.clearMemory()
        reloadAfterStop = true
    }

    private fun load() {
        val spinner = findViewById<View>(R.id.loading)
        findViewById<TextView>(R.id.loadingText).text =
            if (Repo.peek(playlist, type) == null) "Loading ${type.noun}…\nThis only happens once a day." else ""
        spinner.visibility = View.VISIBLE
        // Launched in lifecycleScope, so it is cancelled with the activity; runCatching sends any
        // thrown error to the empty-state message instead of crashing.
        lifecycleScope.launch {
            runCatching { Repo.get(this@BrowseActivity, playlist, type) }
                .onSuccess { loaded ->
                    spinner.visibility = View.GONE
                    content = loaded

                    // For MOVIES the order is Recently added, Favorites, Recently watched, All,
                    // then categories. For LIVE, Recently added is left out, so every index shifts
                    // down by one.
                    rows = buildList {
                        if (type != ContentType.LIVE) add(Row("Recently added", Special.RECENT))
                        add(Row("★  Favorites", Special.FAVORITES))
                        add(Row("Recently watched", Special.WATCHED))
                        add(Row("All", Special.ALL))
                        loaded.categories.forEach { add(Row(it.name, category = it)) }
                    }
                    refreshCounts()

                    // Start on Recently added, or on Favorites/All for live TV.
                    val startAt = when {
                        type != ContentType.LIVE -> Special.RECENT
                        else -> {
                            // Live favorites are recognized by the "LIVE:" prefix on their stored
                            // keys.
                            val hasFavs = store.favorites(playlist.id).any { it.startsWith("LIVE:") }
                            if (hasFavs) Special.FAVORITES else Special.ALL
                        }
                    }
                    // `startAt` is always one of the rows just added (RECENT only when not live,
                    // FAVORITES and ALL always), so `startIndex` is never -1.
                    val startIndex = rows.indexOfFirst { it.special == startAt }
                    categoryAdapter.selected = startIndex
                    showRow(startIndex)

                    // Move focus to the selected category.
                    findViewById<RecyclerView>(R.id.categories).apply {
                        // Posted until after the category list lays out; if the row's holder is
                        // not bound yet, the lookup yields null and nothing is focused.
                        post { findViewHolderForAdapterPosition(startIndex)?.itemView?.requestFocus() }
                    }
                }
                .onFailure { e ->
                    spinner.visibility = View.GONE
                    empty.visibility = View.VISIBLE
                    empty.text = "Couldn't load ${type.title}\n${e.message}"
                }
        }
    }

    /** A list of matching items; [capped] is true when further matches were left out. */
    private data class Filtered(val items: List<Item>, val capped: Boolean)

    /** Keeps at most [limit] matches, checking for cancellation every 256 items. */
    private suspend inline fun List<Item>.filterCancelable(
        limit: Int,
        keep: (Item) -> Boolean,
    ): Filtered {
        /**
         * Pre-sized to the limit, which is the most this list ever holds.
         */
        val out = ArrayList<Item>(limit)
        forEachIndexed { checked, item ->
            if (checked and 0xFF == 0) coroutineContext.ensureActive()
            if (keep(item)) {
                // Another match beyond the limit: stop and mark the result capped.
                if (out.size == limit) return Filtered(out, capped = true)
                out += item
            }
        }
        return Filtered(out, capped = false)
    }

    /**
     * Uncapped variant used when there is no query, with the same cancellation checks.
     */
    private suspend inline fun List<Item>.filterCancelable(keep: (Item) -> Boolean): List<Item> {
        val out = ArrayList<Item>()
        forEachIndexed { checked, item ->
            if (checked and 0xFF == 0) coroutineContext.ensureActive()
            if (keep(item)) out += item
        }
        return out
    }

    /** Recomputes the category counts off the main thread. */
    fun refreshCounts() {
        // Does nothing until the catalog is loaded.
        val loaded = content ?: return
        // A local snapshot, so a later reassignment of `rows` does not change what this job
        // counts.
        val rows = this.rows
        val favorites = store.favorites(playlist.id)
        // Store reads happen on the main thread before the switch; the watched list becomes a hash
        // set for fast membership checks during counting.
        val watched = store.recentlyWatched(playlist.id).toHashSet()
        countsJob?.cancel()
        countsJob = lifecycleScope.launch {
            val counts = withContext(Dispatchers.Default) {
                // Favorites and watched are counted once, not once per row.
                val favoriteCount = loaded.items.count { it.favKey in favorites }
                val watchedCount = loaded.items.count { it.favKey in watched }
                rows.map { row ->
                    row.name to formatCount(
                        when (row.special) {
                            Special.RECENT -> loaded.recent.size
                            Special.FAVORITES -> favoriteCount
                            Special.WATCHED -> watchedCount
                            Special.ALL -> loaded.items.size
                            // Non-special rows are always built with a category, so `!!` holds
                            // here; a category missing from the map counts as 0.
                            null -> loaded.countByCategory[row.category!!.id] ?: 0
                        },
                    )
                }
            }
            // The (name, formatted count) pairs are applied on the main thread after withContext
            // returns; a cancelled job never reaches this line.
            categoryAdapter.rows = counts
        }
    }

    /** Highlights the row and fills the grid. Typing in the search box filters within it. */
    fun showRow(index: Int) {
        current = index
        applyFilter()
        // Resets the grid scroll to the top for the new row.
        grid.scrollToPosition(0)
    }

    /** Fills the grid with the current row's items that match the search box. */
    private fun applyFilter() {
        val loaded = content ?: return
        val row = rows.getOrNull(current) ?: return
        // `typed` keeps the original casing for the header, and `query` is the lowercased form.
        // Splitting on single spaces and dropping blanks turns " the  office " into ["the",
        // "office"].
        val typed = search.text.toString().trim()
        val query = typed.lowercase()
        val words = query.split(' ').filter { it.isNotBlank() }

        // Membership sets are read on the main thread; the scan below runs on Dispatchers.Default.
        val favorites = if (row.special == Special.FAVORITES) store.favorites(playlist.id) else emptySet()
        val watched = if (row.special == Special.WATCHED) store.recentlyWatched(playlist.id) else emptyList()
        // A search started from Recently added covers the whole content type.
        val scopedSearch = query.isNotEmpty() && row.special == Special.RECENT
        filterJob?.cancel()
        filterJob = lifecycleScope.launch {
            val filtered = withContext(Dispatchers.Default) {
                // Maps each watched key to its position in the list, e.g. ["a","b"] gives a→0,
                // b→1; a repeated key keeps its last position.
                val watchedAt = watched.withIndex().associate { it.value to it.index }
                when {
                    words.isNotEmpty() -> {
                        // Shorter queries keep fewer matches.
                        val limit = when (query.length) {
                            1 -> 120
                            2 -> 240
                            else -> 500
                        }
                        val categoryId = row.category?.id
                        val result = loaded.items.filterCancelable(limit) { item ->
                            (scopedSearch || row.special == Special.ALL ||
                                when (row.special) {
                                    Special.RECENT -> item in loaded.recent
                                    Special.FAVORITES -> item.favKey in favorites
                                    Special.WATCHED -> item.favKey in watchedAt
                                    // `row.special` is null for ordinary categories.
                                    else -> item.categoryId == categoryId
                                }) && words.all { it in item.searchName }
                        }
                        // Only the kept matches are put into watch order.
                        if (row.special == Special.WATCHED) {
                            // Keys missing from the watched map sort last with Int.MAX_VALUE;
                            // sortedBy is stable, so ties keep catalog order.
                            result.copy(items = result.items.sortedBy { watchedAt[it.favKey] ?: Int.MAX_VALUE })
                        } else result
                    }
                    else -> Filtered(
                        when (row.special) {
                            // Without a query, Recently added and All reuse the loaded lists as
                            // they are; the other rows are scanned without a limit.
                            Special.RECENT -> loaded.recent
                            Special.FAVORITES -> loaded.items.filterCancelable { it.favKey in favorites }
                            Special.WATCHED -> loaded.items
                                .filterCancelable { it.favKey in watchedAt }
                                .sortedBy { watchedAt[it.favKey] ?: Int.MAX_VALUE }
                            Special.ALL -> loaded.items
                            else -> loaded.items.filterCancelable { it.categoryId == row.category!!.id }
                        },
                        capped = false
                    )
                }
            }
            val items = filtered.items
            gridAdapter.items = items

            // Strips the star prefix that the Favorites row name carries in the category list.
            val rowName = if (scopedSearch) "All ${type.title}" else row.name.removePrefix("★  ")
            header.text = if (query.isEmpty()) rowName else "“$typed”"
            subheader.text = when {
                query.isEmpty() -> type.count(items.size)
                // For example, 240 kept matches for a two-letter query in Movies read "First 240
                // matches in Movies · Type more to narrow".
                filtered.capped -> "First ${formatCount(items.size)} matches in $rowName  ·  Type more to narrow"
                else -> "${formatCount(items.size)} result${if (items.size == 1) "" else "s"} in $rowName"
            }

            // The message set below stays hidden unless the result is empty.
            empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            empty.text = when {
                query.isNotEmpty() -> "No matches for “$query”"
                row.special == Special.FAVORITES -> "No favorites yet\nHold OK on anything to add it here"
                row.special == Special.WATCHED -> "Nothing watched yet"
                row.special == Special.RECENT -> "Your provider doesn't list dates for these"
                else -> "Nothing here"
            }
        }
    }

    override fun onDestroy() {
        filterJob?.cancel()
        countsJob?.cancel()
        // Passing null removes every pending callback on the shared handler, both the debounced
        // filter and the delayed preview start.
        handler.removeCallbacksAndMessages(null)
        releasePreview()
        super.onDestroy()
    }

    /**
     * Special rows set `special`; category rows set `category`; the code treats a null `special`
     * as a category row.
     */
    private data class Row(
        val name: String,
        val special: Special? = null,
        val category: Category? = null,
    )
    private enum class Special { RECENT, FAVORITES, WATCHED, ALL }

    // ── Live preview ────────────────────────────────────────────────────────
    // A single inline player starts only after focus has rested on a channel.
    private var preview: ExoPlayer? = null
    /**
     * The channel whose info is shown; the delayed preview start plays whatever channel this holds
     * when it fires.
     */
    private var previewItem: Item? = null
    /**
     * Allows one fallback to the TS URL per playPreview call; a second error shows the unavailable
     * message instead of retrying again.
     */
    private var previewTriedTs = false
    /**
     * Main-thread handler shared by the search debounce and the preview delays.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val delayedFilter = Runnable { applyFilter() }
    private val startPreview = Runnable { previewItem?.let(::playPreview) }

    private fun setupPreview() {
        findViewById<View>(R.id.previewPanel).visibility = View.VISIBLE
        // Keep the preview frame at 16:9 of its measured width.
        findViewById<View>(R.id.previewFrame).apply {
            clipToOutline = true
            post {
                val lp = layoutParams
                // Posted so the width is measured first: a 640-pixel-wide frame gets a height of
                // 360.
                lp.height = width * 9 / 16
                layoutParams = lp
            }
        }
        showPreviewInfo(null)
        gridAdapter.onItemFocused = { item ->
            if (item.id != previewItem?.id) {
                previewItem = item
                showPreviewInfo(item)
                handler.removeCallbacks(startPreview)
                // The preview starts only after focus rests 700 ms; moving on sooner reschedules
                // it for the new channel.
                handler.postDelayed(startPreview, 700)
            }
        }
    }

    private fun playPreview(item: Item) {
        // The player is created on first use and reused until releasePreview, with its listener
        // attached once at creation.
        val player = preview ?: run {
            val source = DefaultHttpDataSource.Factory()
                .setUserAgent(USER_AGENT)
                .setAllowCrossProtocolRedirects(true)
            ExoPlayer.Builder(this)
                .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(source))
                .build()
                .also { created ->
                    preview = created
                    findViewById<PlayerView>(R.id.previewPlayer).player = created
                    created.addListener(object : Player.Listener {
                        override fun onIsPlayingChanged(isPlaying: Boolean) {
                            if (isPlaying) {
                                findViewById<View>(R.id.previewLogo).visibility = View.GONE
                                findViewById<TextView>(R.id.previewStatus).text = ""
                            }
                        }
                        override fun onPlayerError(error: PlaybackException) {
                            // The retry uses the channel focused at the time of the error, not
                            // necessarily the one passed to playPreview.
                            val current = previewItem ?: return
                            if (!previewTriedTs) {
                                previewTriedTs = true
                                setPreviewSource(Xtream(playlist).liveTsUrl(current))
                            } else {
                                findViewById<TextView>(R.id.previewStatus).text =
                                    "Preview unavailable · press OK to watch"
                            }
                        }
                    })
                }
        }
        // Start with the regular live URL; the TS URL is tried after an error.
        previewTriedTs = false
        findViewById<TextView>(R.id.previewStatus).text = "Loading preview…"
        setPreviewSource(Xtream(playlist).liveUrl(item))
        player.playWhenReady = true
    }

    private fun setPreviewSource(url: String) {
        val player = preview ?: return
        player.setMediaItem(MediaItem.fromUri(url))
        // setMediaItem replaces whatever was loading before; prepare starts loading the new URL.
        player.prepare()
    }

    private fun releasePreview() {
        handler.removeCallbacks(startPreview)
        preview?.release()
        preview = null
        // Detaching the view ensures a later playPreview builds and attaches a fresh player.
        findViewById<PlayerView>(R.id.previewPlayer)?.player = null
    }

    override fun onPause() {
        // Paired with onResume, which restarts the preview 900 ms later if a channel was focused.
        releasePreview()
        super.onPause()
    }

    private fun showPreviewInfo(item: Item?) {
        findViewById<ImageView>(R.id.previewLogo).apply {
            visibility = View.VISIBLE
            // The logo shows again on every info change; the player listener hides it once
            // playback starts.
            load(item?.image, R.drawable.ic_live)
        }
        findViewById<TextView>(R.id.previewStatus).text =
            item?.let { "" } ?: "Pick a channel to preview"
        findViewById<TextView>(R.id.previewChannel).text = item?.name ?: ""

        val title = findViewById<TextView>(R.id.nowTitle)
        val time = findViewById<TextView>(R.id.nowTime)
        val bar = findViewById<ProgressBar>(R.id.nowBar)
        val desc = findViewById<TextView>(R.id.nowDesc)
        val nextLabel = findViewById<View>(R.id.nextLabel)
        val nextList = findViewById<LinearLayout>(R.id.nextList)
        nextList.removeAllViews()
        // Hidden by default; it is made visible only when a current program exists.
        findViewById<View>(R.id.nowLabel).visibility = View.GONE

        if (item == null) {
            title.text = ""; time.text = ""; desc.text = ""
            bar.visibility = View.GONE; nextLabel.visibility = View.GONE
            return
        }

        val cached = Epg.cached(item)
        if (cached == null) {
            title.text = "Loading guide…"; time.text = ""; desc.text = ""
            bar.visibility = View.GONE; nextLabel.visibility = View.GONE
            // Only fetches when nothing is cached; the callback re-renders, and this time the
            // cached branch is taken.
            Epg.load(playlist, item) {
                // Focus may have moved on while we were waiting.
                if (previewItem?.id == item.id) showPreviewInfo(item)
            }
            return
        }

        val now = Epg.now(cached)
        if (now == null) {
            // An empty cached list means the channel has no guide at all; a non-empty list means
            // only that nothing covers the current time.
            title.text = if (cached.isEmpty()) "No guide information" else "Nothing listed right now"
            time.text = if (cached.isEmpty()) "This channel doesn't have a TV guide" else ""
            desc.text = ""; bar.visibility = View.GONE
        } else {
            // Time left is the program's end time minus the current clock time.
            val remaining = formatMinutes(now.end - System.currentTimeMillis())
            findViewById<View>(R.id.nowLabel).visibility = View.VISIBLE
            title.text = now.title
            time.text = "${Epg.timeAmPm(now.start)} – ${Epg.timeAmPm(now.end)}  ·  $remaining left"
            bar.visibility = View.VISIBLE
            bar.progress = (now.progress() * 100).toInt()
            desc.text = now.description
        }

        // Up to six programs starting now or later, in the cached list's order.
        val upcoming = cached.filter { it.start >= System.currentTimeMillis() }.take(6)
        nextLabel.visibility = if (upcoming.isEmpty()) View.GONE else View.VISIBLE
        for (p in upcoming) {
            val row = nextList.inflate(R.layout.item_next_program)
            row.findViewById<TextView>(R.id.nextTime).text = Epg.timeAmPm(p.start)
            row.findViewById<TextView>(R.id.nextTitle).text = p.title
            nextList.addView(row)
        }
    }
}
