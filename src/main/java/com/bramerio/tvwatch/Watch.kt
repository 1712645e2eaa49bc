/*
 * An immutable record of one watched title in a playlist. The episode fields default to empty and
 * updatedAt defaults to 0.
 */
package com.bramerio.tvwatch

data class Watch(
    val playlistId: String,
    val type: ContentType,
    val id: String,
    val name: String,
    val image: String,
    val extension: String = "",
    val episodeId: String = "",
    val episodeLabel: String = "",
    val progressKey: String,
    val updatedAt: Long = 0
)
