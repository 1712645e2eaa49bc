package com.bramerio.tvwatch

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * In-memory + on-disk cache for series info (the seasons+episodes JSON).
 * Entries expire after [FRESH_MS]; within that window the cached copy is
 * treated as fresh and not re-downloaded by [prefetch].
 *
 * Concurrency is deduped: [fetch] returns a shared Deferred, so two callers
 * asking for the same series in flight share one network call.
 */
object SeriesCache {
    /**
     * Value is the parsed info plus its timestamp in ms: file mtime when loaded from disk, write
     * time when fetched.
     */
    private val memory = ConcurrentHashMap<String, Pair<SeriesInfo, Long>>()
    private val inFlight = ConcurrentHashMap<String, Deferred<SeriesInfo>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms.
     */
    private const val FRESH_MS = 12 * 60 * 60 * 1000L // 12h
    // Keep only a couple of background prefetches running at once.
    private val prefetchSlots = Semaphore(2)

    /**
     * Prefixing the playlist id keeps equal series ids from different playlists apart.
     */
    private fun key(playlist: Playlist, seriesId: String) = "${playlist.id}:$seriesId"
    private fun file(context: Context, playlist: Playlist, seriesId: String) =
        File(Repo.cacheDir(context, playlist.id), "series/$seriesId.json")

    /** Cached series info, or null if nothing is cached or the cached file can't be parsed. */
    fun cached(context: Context, playlist: Playlist, seriesId: String): SeriesInfo? {
        // A memory hit is returned whatever its age; staleness is only judged by isFresh.
        memory[key(playlist, seriesId)]?.let { return it.first }
        val f = file(context, playlist, seriesId)
        if (!f.exists()) return null
        val info = runCatching { Xtream.parseStatic(f.readText()) }.getOrNull() ?: return null
        // Storing the file's mtime makes the age count from the download, not from this load.
        memory[key(playlist, seriesId)] = info to f.lastModified()
        return info
    }

    /** True if [cached] exists and is still within the freshness window. */
    fun isFresh(context: Context, playlist: Playlist, seriesId: String): Boolean {
        // Memory timestamp first, then the file's mtime; neither means not fresh.
        val ts = memory[key(playlist, seriesId)]?.second
            ?: file(context, playlist, seriesId).takeIf { it.exists() }?.lastModified()
            ?: return false
        return System.currentTimeMillis() - ts < FRESH_MS
    }

    /** Fetches from the network, writes through to disk + memory, and returns the
     *  parsed result. Concurrent callers for the same series share one request. */
    fun fetch(context: Context, playlist: Playlist, seriesId: String): Deferred<SeriesInfo> {
        val k = key(playlist, seriesId)
        inFlight[k]?.let { return it }
        // Lazy, so it is registered below before it can run and finish; the caller's await starts it.
        val deferred = scope.async(start = CoroutineStart.LAZY) {
            try {
                val body = Xtream(playlist).seriesInfoJson(seriesId)
                val info = Xtream.parseStatic(body)
                // Empty results are returned but not stored, so the next call downloads again.
                if (info.seasons.isNotEmpty()) { // only results with seasons are cached
                    val f = file(context.applicationContext, playlist, seriesId)
                    f.parentFile?.mkdirs()
                    f.writeText(body)
                    memory[k] = info to System.currentTimeMillis()
                }
                info
            } finally {
                // Runs on failure too, so a failed request doesn't block later retries; await
                // rethrows the error.
                inFlight.remove(k)
            }
        }
        // If another caller registered first, its Deferred is the one returned.
        val existing = inFlight.putIfAbsent(k, deferred)
        return existing ?: deferred
    }

    /** Warm the cache in the background if it's missing or stale.
     *  Runs on the cache's own scope so it never blocks the caller; failures are swallowed. */
    fun prefetch(context: Context, playlist: Playlist, seriesId: String) {
        val app = context.applicationContext
        if (inFlight.containsKey(key(playlist, seriesId))) return
        if (isFresh(app, playlist, seriesId)) return
        scope.launch {
            // Bound concurrent prefetches.
            prefetchSlots.withPermit {
                // Re-check once we hold a slot — it may have been fetched while
                // we waited.
                if (isFresh(app, playlist, seriesId)) return@launch
                // The permit is held until the download finishes, so at most two run.
                runCatching { fetch(app, playlist, seriesId).await() }
            }
        }
    }
}
