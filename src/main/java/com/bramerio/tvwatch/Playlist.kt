package com.bramerio.tvwatch

/** One provider account; [code] is its Playlist ID when it is synced, null otherwise. */
data class Playlist(
    val id: String,
    val name: String,
    val url: String,
    val username: String,
    val password: String,
    val code: String? = null,
)
