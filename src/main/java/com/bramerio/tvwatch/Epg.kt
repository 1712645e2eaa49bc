package com.bramerio.tvwatch

import android.os.Handler
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Live channel EPG: programmes are cached per channel and fetched with bounded concurrency.
 */
object Epg {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())
    private val cache = ConcurrentHashMap<String, Pair<Long, List<Program>>>() // item id -> (fetch time, programmes)
    /**
     * Marks ids with a fetch running so repeated load calls start only one.
     */
    private val inFlight = ConcurrentHashMap<String, Boolean>()
    private val slots = Semaphore(4) // cap concurrent fetches

    private const val FRESH_MS = 30 * 60 * 1000L

    fun hasGuide(item: Item) = item.type == ContentType.LIVE && item.epgId.isNotBlank()

    /** Cached programmes for a channel, empty if it has no guide, or null if not fetched recently. */
    fun cached(item: Item): List<Program>? {
        // Channels without a guide return an empty list rather than null, so load never fetches
        // for them.
        if (!hasGuide(item)) return emptyList()
        val (at, list) = cache[item.id] ?: return null
        // Entries go stale after 30 minutes (1,800,000 ms).
        return if (System.currentTimeMillis() - at < FRESH_MS) list else null
    }

    /** Fetches a channel's programmes unless fresh or already loading, invoking [onLoaded] on the main thread. */
    fun load(playlist: Playlist, item: Item, onLoaded: (List<Program>) -> Unit) {
        cached(item)?.let { return } // already fresh
        if (inFlight.putIfAbsent(item.id, true) != null) return // already loading
        scope.launch {
            val progs = slots.withPermit {
                // A failed fetch is cached as an empty list, so it is not retried until that entry
                // goes stale.
                runCatching { Xtream(playlist).shortEpg(item.id) }.getOrDefault(emptyList())
            }
            // The cache is written before inFlight is cleared, so a load arriving in between finds
            // fresh data instead of fetching again.
            cache[item.id] = System.currentTimeMillis() to progs
            inFlight.remove(item.id)
            // Only the call that started the fetch gets a callback. Calls skipped as already
            // loading get none.
            main.post { onLoaded(progs) }
        }
    }

    /** Programme airing at [at], or null if the list is missing or has none. */
    fun now(list: List<Program>?, at: Long = System.currentTimeMillis()): Program? =
        list?.firstOrNull { it.isNow(at) }

    /**
     * First match in list order, so this is the earliest upcoming programme only when the list is
     * sorted by start.
     */
    fun next(list: List<Program>?, at: Long = System.currentTimeMillis()): Program? =
        list?.firstOrNull { it.start >= at }

    /**
     * 12-hour clock without a marker, e.g. 14:05 gives "2:05" and with AM/PM "2:05 PM", in the
     * device time zone.
     */
    private val clock = SimpleDateFormat("h:mm", Locale.US)
    private val clockAmPm = SimpleDateFormat("h:mm a", Locale.US)
    fun time(ms: Long): String = clock.format(Date(ms))
    fun timeAmPm(ms: Long): String = clockAmPm.format(Date(ms))
}
