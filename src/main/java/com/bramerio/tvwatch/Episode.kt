package com.bramerio.tvwatch

/** One episode of a series. */
data class Episode(
    val id: String,
    val title: String,
    val number: Int,
    val image: String,
    val extension: String,
    val duration: String,
    val plot: String,
)
