package com.bramerio.tvwatch

/**
 * As a top-level const, this compile-time string is inlined wherever it is used.
 */
const val USER_AGENT = "Mozilla/5.0 (Linux; Android) TVWatch/1.0"
