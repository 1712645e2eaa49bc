package com.bramerio.tvwatch

// One EPG programme with epoch-millis bounds.
data class Program(
    val title: String,
    val description: String,
    val start: Long,
    val end: Long,
) {
    /**
     * The end is exclusive, so at exactly end the programme is no longer on.
     */
    fun isNow(now: Long = System.currentTimeMillis()): Boolean = now in start until end

    // 0f..1f through the programme.
    fun progress(now: Long = System.currentTimeMillis()): Float =
        ((now - start).toFloat() / (end - start)).coerceIn(0f, 1f)
}
