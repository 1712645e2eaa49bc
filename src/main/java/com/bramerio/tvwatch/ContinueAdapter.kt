/*
 * Binds each Watch in items to a poster card, combining its name, image and type with the playback
 * state Store holds for its progressKey. Assigning items redraws every card. Taps call onClick and
 * long presses call onRemove.
 */
package com.bramerio.tvwatch

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

class ContinueAdapter(
    private val store: Store,
    private val onClick: (Watch) -> Unit,
    private val onRemove: (Watch) -> Unit,
) : RecyclerView.Adapter<VH>() {

    /**
     * Setting a new list rebinds all cards, not only the changed ones.
     */
    var items: List<Watch> = emptyList()
        set(value) { field = value; notifyDataSetChanged() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val h = VH(parent.inflate(R.layout.item_poster))
        h.itemView.layoutParams.width = parent.context.dp(104)
        h.itemView.zoomOnFocus()
        return h
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val w = items[position]
        val isLive = w.type == ContentType.LIVE
        holder.name.text = w.name
        holder.image.run {
            scaleType = if (isLive) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
            val pad = if (isLive) context.dp(16) else 0
            setPadding(pad, pad, pad, pad)
            // Live channels get a padded, fitted image with a live icon fallback, while other
            // types fill the card.
            load(w.image, if (isLive) R.drawable.ic_live else 0)
        }
        holder.star.visibility = View.GONE
        holder.rating.visibility = View.GONE
        holder.showTag(w.type)

        val pos = store.position(w.progressKey)
        val frac = store.progress(w.progressKey)
        holder.watched.run {
            visibility = if (frac > 0f) View.VISIBLE else View.GONE
            // A fraction of 0.42 fills 42 of the bar, and zero hides the bar.
            progress = (frac * 100).toInt()
        }

        holder.sub.visibility = View.VISIBLE
        val left = if (pos != null && pos.second > pos.first) formatMinutes(pos.second - pos.first) + " left" else null
        // Series show the episode label, then the time left, or Up next when no position is saved.
        // An empty result falls back to Movie.
        holder.sub.text = if (isLive) "Watch live"
        else listOfNotNull(
            if (w.type == ContentType.SERIES) w.episodeLabel.ifBlank { null } else null,
            left ?: if (w.type == ContentType.SERIES && pos == null) "Up next" else null,
        ).joinToString("  ·  ").ifBlank { "Movie" }

        holder.itemView.setOnClickListener { onClick(w) }
        // Returning true consumes the long press.
        holder.itemView.setOnLongClickListener { onRemove(w); true }
    }
}
