/*
 * Routes grid items and watch-history entries to the player or the series screen. open branches on
 * type. Live hands the whole list to PlayerActivity as a zap list along with the start index.
 * Movies build a one-entry queue carrying the stream URL and progress key. Series go to
 * openSeries, which passes the id, title, cover and autoplay flag as extras. resume rebuilds a
 * suitable list from a Watch and feeds it back through open or openSeries.
 */
package com.bramerio.tvwatch

import android.content.Context
import android.content.Intent

/** Playback + detail navigation helpers shared across screens. */
object Nav {

    /**
     * Playlist "p1" and item "42" give "p1:movie:42". The same key feeds the queue's progress and
     * ItemAdapter's progress bar.
     */
    fun movieKey(playlistId: String, item: Item) = "$playlistId:movie:${item.id}"

    fun episodeKey(playlistId: String, ep: Episode) = "$playlistId:ep:${ep.id}"

    /**
     * Open an item. Channels get the whole list as a zap list, movies play directly,
     * series open their detail screen.
     */
    fun open(context: Context, playlist: Playlist, list: List<Item>, index: Int) {
        val selected = list[index]
        when (selected.type) {
            ContentType.LIVE -> {
                // The channel list is stored before the activity starts, and channelIndex is a
                // position within that list.
                PlayerActivity.setChannels(list)
                context.startActivity(Intent(context, PlayerActivity::class.java)
                    .putExtra("playlist", playlist.id).putExtra("channelIndex", index))
            }
            ContentType.MOVIES -> {
                PlayerActivity.setQueue(listOf(PlayerActivity.QueueItem(
                    url = Xtream(playlist).movieUrl(selected),
                    title = selected.name,
                    subtitle = "Movie",
                    progressKey = movieKey(playlist.id, selected),
                    cover = selected.image,
                    watch = Watch(playlist.id, ContentType.MOVIES, selected.id, selected.name,
                        selected.image, selected.extension, progressKey = movieKey(playlist.id, selected))
                )))
                // Index 0 is the only entry in the queue just set.
                context.startActivity(Intent(context, PlayerActivity::class.java).putExtra("queueIndex", 0))
            }
            ContentType.SERIES -> openSeries(context, playlist, selected.id, selected.name, selected.image)
        }
    }

    fun openSeries(context: Context, playlist: Playlist, id: String, name: String, image: String, autoplay: Boolean = false) {
        context.startActivity(Intent(context, SeriesActivity::class.java)
            .putExtra("playlist", playlist.id).putExtra("seriesId", id)
            .putExtra("title", name).putExtra("cover", image).putExtra("autoplay", autoplay))
    }

    /** Reopen a watch-history entry. */
    fun resume(context: Context, playlist: Playlist, w: Watch) {
        when (w.type) {
            ContentType.LIVE -> {
                val all = Repo.peek(playlist, ContentType.LIVE)?.items.orEmpty()
                // If the cached live list lacks the channel, or peek returns null, a minimal Item
                // with an empty category is built.
                val start = all.firstOrNull { it.id == w.id }
                    ?: Item(w.id, w.name, w.image, "", ContentType.LIVE)
                // An empty category matches nothing, so the list falls back to the start item
                // alone; coerceAtLeast(0) turns a not-found -1 into 0.
                val cat = all.filter { it.categoryId == start.categoryId && start.categoryId.isNotEmpty() }
                val list = cat.ifEmpty { listOf(start) }
                val idx = list.indexOfFirst { it.id == start.id }.coerceAtLeast(0)
                open(context, playlist, list, idx)
            }
            // The extension is carried over so the rebuilt movie item keeps its container for
            // movieUrl.
            ContentType.MOVIES -> open(context, playlist,
                listOf(Item(w.id, w.name, w.image, "", ContentType.MOVIES, w.extension)), 0)
            // Series: open the detail screen with autoplay
            else -> openSeries(context, playlist, w.id, w.name, w.image, autoplay = true)
        }
    }
}
