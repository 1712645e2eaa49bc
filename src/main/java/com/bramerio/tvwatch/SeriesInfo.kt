/*
 * Holds one series' parsed details and seasons; SeriesCache stores only those with seasons.
 */
package com.bramerio.tvwatch

data class SeriesInfo(
    val plot: String,
    val genre: String,
    val year: String,
    val rating: String,
    val backdrop: String,
    val seasons: List<Season>,
)
