/*
 * Shared view and text helpers for the screens: a focus zoom for remote navigation, Glide image
 * loading with a fallback resource, inflation, dp conversion and back-button wiring. It also holds
 * the formatters for playback time, counts, relative age and minutes, plus a long-press menu that
 * joins Store favorites with Popup.choose.
 */
package com.bramerio.tvwatch

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import java.util.Locale

/** Scale a focused card/button slightly larger for clear remote navigation. */
fun View.zoomOnFocus(scale: Float = 1.06f, onFocus: ((Boolean) -> Unit)? = null) {
    setOnFocusChangeListener { v, hasFocus ->
        onFocus?.invoke(hasFocus)
        // Losing focus animates back to 1f. The raised translationZ draws the enlarged card above
        // its neighbours.
        val target = if (hasFocus) scale else 1f
        v.animate().scaleX(target).scaleY(target).setDuration(120).start()
        v.translationZ = if (hasFocus) 8f else 0f
    }
}

fun ImageView.load(url: String?, fallback: Int = 0) {
    clipToOutline = true
    if (url.isNullOrBlank()) {
        // Clearing cancels any earlier Glide request on this view, so a recycled view cannot later
        // show an old image over the fallback.
        Glide.with(this).clear(this)
        setImageResource(fallback)
        return
    }
    Glide.with(this).load(url).error(fallback).into(this)
}

fun ViewGroup.inflate(layout: Int): View =
    LayoutInflater.from(context).inflate(layout, this, false)

/**
 * The result is truncated, not rounded: 3 dp at density 1.5 is 4.5, which gives 4.
 */
fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun Activity.wireBack(label: String = "Back") {
    // The lookup is nullable, so activities without R.id.back are left unchanged.
    findViewById<TextView>(R.id.back)?.apply {
        text = label
        setOnClickListener { finish() }
    }
}

fun formatTime(ms: Long): String {
    // Negative input clamps to 0. For example, 3,725,000 ms is 3725 s, which gives "1:02:05", and
    // 65,000 ms gives "1:05".
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total / 60) % 60
    val s = total % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.US, "%d:%02d", m, s)
}

/** 12345 -> "12,345" */
fun formatCount(n: Int): String = String.format(Locale.US, "%,d", n)

fun timeAgo(ms: Long): String {
    // Minutes are truncated, and timestamps in the future give a negative count that shows as
    // "just now". Hours are used below 48 hours, so 1800 min gives "30h ago" and 3000 min gives
    // "2d ago".
    val m = (System.currentTimeMillis() - ms) / 60_000L
    return when {
        m < 1 -> "just now"
        m < 60 -> "${m}m ago"
        m < 60 * 48 -> "${m / 60}h ago"
        else -> "${m / 1440}d ago"
    }
}

/**
 * Shared long-press menu for items in the watched lists: toggle favorite plus a caller-named
 * remove action.
 */
fun Activity.watchedItemMenu(
    store: Store,
    playlistId: String,
    item: Item,
    removeLabel: String,
    onRemove: () -> Unit,
    onChanged: () -> Unit
) {
    // The first label shows the current favorite state. Choice 0 toggles it and any other index
    // runs onRemove. onChanged runs after either choice so the caller can refresh.
    val fav = item.favKey in store.favorites(playlistId)
    Popup.choose(
        this, item.name,
        listOf(if (fav) "Remove from favorites" else "★  Add to favorites", removeLabel),
        -1
    ) { choice ->
        if (choice == 0) {
            val nowFav = store.toggleFavorite(playlistId, item)
            Toast.makeText(this, if (nowFav) "★  Added to favorites" else "Removed from favorites", Toast.LENGTH_SHORT).show()
        } else {
            onRemove()
        }
        onChanged()
    }
}

fun formatMinutes(ms: Long): String {
    // The minimum is 1 minute, so 59,999 ms shows "1m". 90 minutes gives "1h 30m".
    val m = (ms / 60_000L).coerceAtLeast(1)
    return if (m >= 60) "${m / 60}h ${m % 60}m" else "${m}m"
}
