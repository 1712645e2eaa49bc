/*
 * Caches the child views of one card layout so binding does not repeat findViewById. Every
 * non-null property needs its id in the inflated layout, or construction fails. Only tag may be
 * missing, and then showTag does nothing.
 */
package com.bramerio.tvwatch

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class VH(view: View) : RecyclerView.ViewHolder(view) {
    val image: ImageView = view.findViewById(R.id.image)
    val name: TextView = view.findViewById(R.id.name)
    val star: View = view.findViewById(R.id.star)
    val rating: TextView = view.findViewById(R.id.rating)
    val watched: ProgressBar = view.findViewById(R.id.watched)
    val tag: TextView? = view.findViewById(R.id.tag)
    val sub: TextView = view.findViewById(R.id.sub)
    val nowPlaying: TextView = view.findViewById(R.id.nowPlaying)
    val nowProgress: ProgressBar = view.findViewById(R.id.nowProgress)

    fun showTag(type: ContentType?) {
        val t = tag ?: return
        // A null type hides the badge, but text and background still fall to the movie branch. Any
        // type other than LIVE or SERIES, including null, gets the movie label and drawable.
        t.visibility = if (type == null) View.GONE else View.VISIBLE
        t.text = when (type) {
            ContentType.LIVE -> "LIVE"
            ContentType.SERIES -> "SERIES"
            else -> "MOVIE"
        }
        t.setBackgroundResource(
            when (type) {
                ContentType.LIVE -> R.drawable.tag_live
                ContentType.SERIES -> R.drawable.tag_series
                else -> R.drawable.tag_movie
            }
        )
    }
}
