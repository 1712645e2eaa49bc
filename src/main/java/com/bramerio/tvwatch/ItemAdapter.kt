/*
 * Binds Items into a RecyclerView grid, using a channel tile or a poster layout for each row, and
 * decorates each card with a favorite star, type tag, rating badge, movie progress and a
 * now-playing guide line. Assigning items reloads the favorites snapshot from store and redraws
 * everything, and refreshFavorites does the same without new items. Focusing a card zooms it,
 * reports it through onItemFocused and, for series, schedules a delayed prefetch. A long-press
 * goes to onLongPress first; otherwise it toggles the favorite in store, reloads the snapshot and
 * rebinds that one card. Guide data loads lazily per row, and the row is rebound when it arrives.
 */
package com.bramerio.tvwatch

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

/**
 * Poster grid adapter.
 *  - [fixedWidthDp]: force a width instead of fill-the-grid.
 *  - [onLongPress]: optional custom long-press.
 *    If null or it returns false, long-press toggles favorites.
 *  - cards expand a touch when focused.
 */
class ItemAdapter(
    private val store: Store,
    private val playlistId: String,
    private val onClick: (Item, Int) -> Unit,
    private val onFavoriteChanged: (Item) -> Unit = {},
    private val fixedWidthDp: Int = 0,
    private val showTypeTag: Boolean = false,
    var onLongPress: ((Item) -> Boolean)? = null,
    var onItemFocused: ((Item) -> Unit)? = null,
    private val square: Boolean = false,
) : RecyclerView.Adapter<VH>() {

    // Favorites are re-read before the full redraw so the stars match the new list.
    var items: List<Item> = emptyList()
        set(value) { field = value; favorites = store.favorites(playlistId); notifyDataSetChanged() }

    // Snapshot of favKey strings. It is refreshed when items are assigned, in refreshFavorites and
    // after a long-press toggle.
    private var favorites: Set<String> = emptySet()

    // Live channels use the channel tile unless a fixed width is set; everything else uses posters.
    override fun getItemViewType(position: Int): Int =
        if (items[position].type == ContentType.LIVE && fixedWidthDp == 0) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = parent.inflate(if (viewType == 1) R.layout.item_channel else R.layout.item_poster)
        // Only a positive fixedWidthDp overrides the width; zero keeps the layout's own width and
        // fills the grid.
        if (fixedWidthDp > 0) view.layoutParams.width = parent.context.dp(fixedWidthDp)
        val vh = VH(view)
        // The safe cast means square only affects a RatioImageView; any other image view keeps its
        // shape.
        if (square) (vh.image as? RatioImageView)?.ratio = 1f
        // Debounced prefetch: only warm a series once focus rests on it for 350ms.
        val prefetch = Runnable {
            // The position is read when the Runnable runs, because the holder may be rebound or
            // detached during the 350ms wait; NO_POSITION yields null and nothing is prefetched.
            val item = items.getOrNull(vh.bindingAdapterPosition) ?: return@Runnable
            store.playlist(playlistId)?.let { if (item.type == ContentType.SERIES) SeriesCache.prefetch(view.context, it, item.id) }
        }
        view.zoomOnFocus(if (viewType == 1) 1.02f else 1.06f) { focused ->
            view.removeCallbacks(prefetch)
            if (focused) view.postDelayed(prefetch, 350)
            if (focused) items.getOrNull(vh.bindingAdapterPosition)?.let { onItemFocused?.invoke(it) }
        }
        return vh
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        // Scale and padding are set only for the poster layout. Live items land there only in
        // fixed-width rows, where logos fit-center inside 16dp padding and other posters crop.
        if (getItemViewType(position) == 0) {
            holder.image.apply {
                val live = item.type == ContentType.LIVE
                scaleType = if (live) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
                val pad = if (live) context.dp(16) else 0
                setPadding(pad, pad, pad, pad)
            }
        }
        holder.image.load(item.image, fallback = if (item.type == ContentType.LIVE) R.drawable.ic_live else 0)
        holder.star.visibility = if (item.favKey in favorites) View.VISIBLE else View.GONE
        // The tag shows the type when showTypeTag is set, or for live items in fixed-width rows;
        // passing null hides it.
        holder.showTag(if (showTypeTag || item.type == ContentType.LIVE && fixedWidthDp > 0) item.type else null)

        // Rating badge (movies/series with a score)
        holder.rating.apply {
            visibility = if (item.rating.isNotEmpty() && !showTypeTag) View.VISIBLE else View.GONE
            // take(3) shortens the score, so "7.45" shows as "★ 7.4".
            text = "★ ${item.rating.take(3)}"
        }
        // Progress bar for partially-watched movies
        holder.watched.apply {
            // Progress is a fraction, so 0.37 becomes 37 on the bar; non-movies and zero progress
            // hide the bar.
            val pct = if (item.type == ContentType.MOVIES) store.progress(Nav.movieKey(playlistId, item)) else 0f
            visibility = if (pct > 0f) View.VISIBLE else View.GONE
            progress = (pct * 100).toInt()
        }
        bindNowPlaying(holder, item)

        holder.itemView.setOnClickListener {
            // The position is re-read at click time because rows may have moved since this bind.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onClick(items[pos], pos)
        }
        holder.itemView.setOnLongClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnLongClickListener true
            val item = items[pos]
            // A custom handler consumes the press only when it returns true; null or false falls
            // through to the favorite toggle.
            if (onLongPress?.invoke(item) == true) return@setOnLongClickListener true
            val nowFav = store.toggleFavorite(playlistId, item)
            favorites = store.favorites(playlistId)
            Toast.makeText(holder.itemView.context,
                if (nowFav) "★  Added to favorites" else "Removed from favorites", Toast.LENGTH_SHORT).show()
            notifyItemChanged(pos)
            onFavoriteChanged(item)
            true
        }
    }

    /** Now-playing line + progress for items that have a guide. */
    private fun bindNowPlaying(holder: VH, item: Item) {
        val np = holder.nowPlaying
        val prog = holder.nowProgress
        val programs = Epg.cached(item)
        val now = Epg.now(programs)
        if (now != null) {
            np.visibility = View.VISIBLE
            np.text = "${now.title}  ·  until ${Epg.time(now.end)}"
            prog.visibility = View.VISIBLE
            prog.progress = (now.progress() * 100).toInt()
        } else {
            // The ellipsis placeholder shows only while a guided channel's programs are still
            // unloaded; if the programs are loaded but nothing is airing now, the line hides.
            np.visibility = if (Epg.hasGuide(item) && programs == null) View.VISIBLE else View.GONE
            np.text = "…"
            prog.visibility = View.GONE
        }
        // Lazily load this channel's guide; rebind just this row when it lands.
        if (programs == null) {
            store.playlist(playlistId)?.let { pl ->
                Epg.load(pl, item) {
                    // Looked up by equality when the guide arrives, since the list may have
                    // changed; an item that is no longer present skips the rebind.
                    val pos = items.indexOf(item)
                    if (pos >= 0) notifyItemChanged(pos)
                }
            }
        }
    }

    fun refreshFavorites() { favorites = store.favorites(playlistId); notifyDataSetChanged() }
}
