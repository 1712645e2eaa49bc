package com.bramerio.tvwatch

/** A provider category of one content type. */
data class Category(val id: String, val name: String)
