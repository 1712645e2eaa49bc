package com.bramerio.tvwatch

/** A single item inside a category (channel / movie / series). */
data class Item(
    val id: String,
    val name: String,
    val image: String,
    val categoryId: String,
    val type: ContentType,
    val extension: String = "",   // movie container extension
    val added: Long = 0L,
    val rating: String = "",      // e.g. "7.4"
    val epgId: String = ""        // channels: the real EPG id for the guide
) {
    val searchName: String = name.lowercase()
    /**
     * The type prefix keeps equal ids of different types apart, e.g. "MOVIES:42" and "SERIES:42".
     */
    val favKey: String get() = "${type.name}:$id"
}
