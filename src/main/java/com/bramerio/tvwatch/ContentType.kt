package com.bramerio.tvwatch

import java.util.Locale

/** Catalog kinds with their display title and count nouns. */
enum class ContentType(val title: String, val noun: String, private val one: String) {
    LIVE("Live TV", "channels", "channel"),
    MOVIES("Movies", "movies", "movie"),
    SERIES("Series", "series", "series");

    /** "1 channel", "12 movies", with US digit grouping. */
    fun count(n: Int): String = String.format(Locale.US, "%,d", n).let {
        if (n == 1) "$it $one" else "$it $noun"
    }
}
