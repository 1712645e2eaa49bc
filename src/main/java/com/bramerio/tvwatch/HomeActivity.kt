/*
 * Home screen for one playlist: it shows tiles for each content type with item counts, rows for
 * Continue watching, Recently added and Favorites, and an account status line. onCreate resolves
 * the playlist from the intent, wires tiles and rows, then starts loadAll and a login check side
 * by side. loadAll walks every ContentType through Repo, updating counts and calling showRows as
 * each slice lands, then updates the status line and prefetches series. showRows reads history
 * directly and builds the other two rows off the main thread from the in-memory Repo snapshots.
 * onStop cancels an unfinished load and flags it, so that onResume restarts it; onResume also
 * checks that the playlist still exists and pulls progress from the website.
 */
package com.bramerio.tvwatch

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeActivity : ComponentActivity(), Remote.Screen {

    override val screenLabel = "Home"

    private lateinit var playlist: Playlist
    private lateinit var store: Store
    /**
     * Set by the login check; it picks the status colour and is passed to Remote.
     */
    private var subscriptionEnded = false
    private var account = ""
    /**
     * Newest updatedAt across loaded slices; 0 means nothing has loaded yet, so updateStatus
     * leaves out the "Updated" line.
     */
    private var updatedAt = 0L
    private var loadJob: Job? = null
    private var rowsJob: Job? = null
    /**
     * True only when onStop cut off a running load, so onResume knows to start it again.
     */
    private var resumeLoading = false
    private lateinit var continueAdapter: ContinueAdapter
    private lateinit var recentAdapter: ItemAdapter
    private lateinit var favoritesAdapter: ItemAdapter
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        store = Store(this)
        // A missing extra becomes an empty id; if no stored playlist matches, the picker reopens
        // and onCreate returns before any wiring, leaving playlist uninitialized, which onResume
        // checks for.
        playlist = store.playlist(intent.getStringExtra("playlist").orEmpty())
            ?: return reopenPicker()

        findViewById<TextView>(R.id.playlistName).text = playlist.name
        findViewById<TextView>(R.id.appVersion).text = "v${Updater.installedVersion(this)}"
        status = findViewById(R.id.status)

        // Content tiles open the browser for their type.
        listOf(R.id.tileLive to ContentType.LIVE, R.id.tileMovies to ContentType.MOVIES,
               R.id.tileSeries to ContentType.SERIES).forEach { (id, type) ->
            val tile = findViewById<View>(id)
            tile.zoomOnFocus(1.03f)
            tile.setOnClickListener {
                startActivity(Intent(this, BrowseActivity::class.java)
                    .putExtra("playlist", playlist.id)
                    .putExtra("type", type.name))
            }
        }
        // Keep the scroll container itself out of D-pad focus.
        findViewById<View>(R.id.scroll).isFocusable = false
        // Posted so focus is requested once the layout has run.
        findViewById<View>(R.id.tileLive).post { findViewById<View>(R.id.tileLive).requestFocus() }

        // The second callback wraps the history entry as an Item for the shared menu; onChange
        // rebuilds the rows.
        continueAdapter = ContinueAdapter(store, { w -> Nav.resume(this, playlist, w) }, { w ->
            watchedItemMenu(store, playlist.id,
                Item(w.id, w.name, w.image, "", w.type, w.extension),
                "Remove from Continue watching", onRemove = {
                    store.removeHistory(playlist.id, w.type, w.id)
                    Toast.makeText(this, "Removed from Continue watching", Toast.LENGTH_SHORT).show()
                }, onChanged = { showRows() })
        })
        // Clicks open position i within the adapter's current list, so the next and previous items
        // come from the same row.
        recentAdapter = ItemAdapter(store, playlist.id, { _, i ->
            Nav.open(this, playlist, recentAdapter.items, i)
        }, { showRows() }, 104, square = true)
        favoritesAdapter = ItemAdapter(store, playlist.id, { _, i ->
            Nav.open(this, playlist, favoritesAdapter.items, i)
        }, { showRows() }, 104, square = true)

        setupRow(R.id.rowContinue, continueAdapter)
        setupRow(R.id.rowRecent, recentAdapter)
        setupRow(R.id.rowFavorites, favoritesAdapter)

        findViewById<View>(R.id.refresh).setOnClickListener {
            Toast.makeText(this, "Refreshing lists…", Toast.LENGTH_SHORT).show()
            loadAll(force = true)
        }
        findViewById<View>(R.id.switchPlaylist).setOnClickListener {
            startActivity(Intent(this, PlaylistsActivity::class.java).putExtra("choose", true))
        }

        loadAll(force = false)

        lifecycleScope.launch {
            // runCatching keeps the exception so the next lines can tell an auth failure from
            // other errors.
            val acct = withContext(Dispatchers.IO) { runCatching { Xtream(playlist).login() } }
            val result = acct.getOrNull()
            // && binds tighter than ||, so the subscription is ended when login threw AuthFailed
            // or returned an expired account; any other failure gives "Offline".
            subscriptionEnded = result == null && acct.exceptionOrNull() is Xtream.AuthFailed ||
                result?.expired == true
            Remote.setSubscriptionEnded(subscriptionEnded)
            account = when {
                subscriptionEnded -> "Subscription ended"
                result != null -> "Expires ${result.expires}"
                else -> "Offline"
            }
            // A running load calls updateStatus when it finishes, so its progress text isn't
            // overwritten here.
            if (loadJob?.isActive != true) updateStatus()
        }
    }

    override fun onResume() {
        super.onResume()
        // Not initialized when onCreate left early through reopenPicker.
        if (!::playlist.isInitialized) return
        // The playlist may have been deleted from another screen.
        if (store.playlist(playlist.id) == null) return reopenPicker()
        showRows()
        if (resumeLoading) { resumeLoading = false; loadAll(false) }
        // Pick up progress synced from the website.
        pullFromWebsite()
    }

    override fun onStop() {
        // resumeLoading is set only if the load was really in progress; a finished load is not
        // repeated.
        if (loadJob?.isActive == true) { loadJob?.cancel(); resumeLoading = true }
        rowsJob?.cancel()
        super.onStop()
    }

    /** Pulls synced progress for a list paired with the website; other failures
     *  are ignored and the screen keeps what it shows. */
    private fun pullFromWebsite() {
        // Only lists paired with the website carry a code.
        if (playlist.code == null) return
        lifecycleScope.launch {
            try {
                // A true result means the store changed, so the playlist is read again for its new
                // name and progress.
                if (Sync.pull(playlist)) {
                    store.playlist(playlist.id)?.let {
                        playlist = it
                        findViewById<TextView>(R.id.playlistName).text = playlist.name
                        showRows()
                    }
                }
            } catch (nf: Sync.NotFound) {
                // The paired list no longer exists on the website: send the
                // user back to the list picker.
                Toast.makeText(this@HomeActivity, nf.message, Toast.LENGTH_LONG).show()
                startActivity(Intent(this@HomeActivity, PlaylistsActivity::class.java).putExtra("choose", true))
            } catch (_: Exception) { /* offline — keep what's on screen */ }
        }
    }

    private fun reopenPicker() {
        startActivity(Intent(this, PlaylistsActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    private fun setupRow(recyclerId: Int, adapter: RecyclerView.Adapter<*>) {
        findViewById<RecyclerView>(recyclerId).apply {
            layoutManager = LinearLayoutManager(this@HomeActivity, RecyclerView.HORIZONTAL, false)
            this.adapter = adapter
            // Rows are replaced as whole lists on each showRows call, and no animator runs for
            // those changes.
            itemAnimator = null
        }
    }

    private fun loadAll(force: Boolean) {
        // Cancelling first keeps two loops from writing counts and status at the same time.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            for (type in ContentType.entries) {
                // A slice already in memory keeps its count on screen, so no placeholder text is shown
                // for it.
                val warmShown = Repo.peek(playlist, type) != null
                // A forced refresh never counts the disk cache as usable.
                val hasSavedShape = !force && Repo.hasFreshDiskCache(this@HomeActivity, playlist, type)
                if (force) {
                    countView(type).text = "Updating…"
                    status.text = "Refreshing ${type.title}…"
                } else if (!warmShown && hasSavedShape) {
                    countView(type).text = "Saved on TV"
                    status.text = "Opening saved ${type.title}…"
                } else if (!warmShown) {
                    countView(type).text = "Loading…"
                    status.text = "Downloading ${type.title}…"
                }
                // A failure marks only that type's count; the loop goes on to the remaining types.
                runCatching { Repo.get(this@HomeActivity, playlist, type, force) }.fold(
                    onSuccess = {
                        countView(type).text = "${formatCount(it.items.size)} ${type.noun}"
                        updatedAt = maxOf(updatedAt, it.updatedAt)
                    },
                    // A cancelled load stops here instead of marking this and the remaining types.
                    onFailure = { ensureActive(); countView(type).text = "Couldn't load" }
                )
                showRows()   // fill recents/favorites as soon as each slice lands
            }
            updateStatus()
            // Runs after every type has been tried, so the SERIES snapshot is available if it loaded.
            prefetchLikelySeries()
        }
    }

    /** Prefetches series details the viewer is likely to open: watched,
     *  favourite and recently added series. */
    private fun prefetchLikelySeries() {
        // The linked set drops duplicates and keeps the order history, then favourites, then
        // recent; a series both watched and favourited is counted once, and at most 25 are
        // prefetched.
        val ids = linkedSetOf<String>()
        ids += store.history(playlist.id).filter { it.type == ContentType.SERIES }.map { it.id }
        // Favourite keys are prefixed with the type, so only "SERIES:" keys are kept, with the
        // prefix removed.
        ids += store.favorites(playlist.id).filter { it.startsWith("SERIES:") }.map { it.removePrefix("SERIES:") }
        Repo.peek(playlist, ContentType.SERIES)?.recent?.take(10)?.forEach { ids += it.id }
        ids.take(25).forEach { SeriesCache.prefetch(this, playlist, it) }
    }

    private fun countView(type: ContentType) = findViewById<TextView>(when (type) {
        ContentType.LIVE   -> R.id.countLive
        ContentType.MOVIES -> R.id.countMovies
        ContentType.SERIES -> R.id.countSeries
    })

    private fun updateStatus() {
        status.apply {
            setTextColor(ContextCompat.getColor(this@HomeActivity,
                if (subscriptionEnded) R.color.accent else R.color.text_dim))
            // With updatedAt set and account "Offline", this shows "Updated …" and "Offline" on
            // two lines; with neither, the text is empty.
            text = listOfNotNull(
                updatedAt.takeIf { it > 0 }?.let { "Updated ${timeAgo(it)}" },
                account.ifBlank { null }
            ).joinToString("\n")
        }
    }

    /**
     * Fills the Continue, Recent and Favorites rows from the content that is
     * already loaded in memory.
     */
    private fun showRows() {
        // History is shown even when no catalogue is in memory yet.
        val resume = store.history(playlist.id).take(20)
        continueAdapter.items = resume
        fill(R.id.titleContinue, R.id.rowContinue, resume)

        val movies = Repo.peek(playlist, ContentType.MOVIES)
        val series = Repo.peek(playlist, ContentType.SERIES)
        val live   = Repo.peek(playlist, ContentType.LIVE)
        // Until a slice is loaded, the Recent and Favorites rows keep their current contents.
        if (movies == null && series == null && live == null) return

        // Snapshot favourites on the UI thread before the background work.
        val favKeys = store.favorites(playlist.id)
        // Cancelling the previous computation keeps an older result from replacing a newer one.
        rowsJob?.cancel()
        rowsJob = lifecycleScope.launch {
            val (recent, fromCatalogue) = withContext(Dispatchers.Default) {
                // Recent merges movies and series only, newest "added" first, capped at 30.
                val recent = listOfNotNull(movies?.recent, series?.recent).flatten()
                    .sortedByDescending { it.added }.take(Content.MAX_RECENT)
                // Favourites can come from any loaded category, live channels included.
                val catalogueFavorites = listOfNotNull(live, movies, series).flatMap { content ->
                    content.items.filter { it.favKey in favKeys }
                }
                recent to catalogueFavorites
            }
            recentAdapter.items = recent
            fill(R.id.titleRecent, R.id.rowRecent, recent)

            // Known favourites stay visible while still favourited; items no
            // longer in the favourites set are dropped.
            knownFavoriteItems.keys.retainAll(favKeys)
            fromCatalogue.forEach { knownFavoriteItems[it.favKey] = it }
            val favItems = favKeys.mapNotNull { knownFavoriteItems[it] }
            favoritesAdapter.items = favItems
            fill(R.id.titleFavorites, R.id.rowFavorites, favItems)
        }
    }

    private fun fill(titleId: Int, rowId: Int, items: List<*>) {
        // An empty list hides both the title and its row.
        val visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        findViewById<View>(titleId).visibility = visibility
        findViewById<View>(rowId).visibility = visibility
    }

    /**
     * Kept between showRows calls and keyed by favKey; it is changed only in the coroutine after
     * withContext returns, on the main thread.
     */
    private val knownFavoriteItems = linkedMapOf<String, Item>()
}
