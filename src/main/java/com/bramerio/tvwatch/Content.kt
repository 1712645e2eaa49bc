/*
 * Holds categories and items, plus two views computed once when the object is built: the newest
 * dated items and item counts per category.
 */
package com.bramerio.tvwatch

import java.util.PriorityQueue

class Content(
    val categories: List<Category>,
    val items: List<Item>,
    val updatedAt: Long,
) {
    /** Up to 30 newest items that have an added date, newest first. */
    val recent: List<Item> = items
        .filter { it.added > 0 }
        .let { dated ->
            val keep = PriorityQueue<Item>(31, compareBy { it.added })
            // The heap's head is its oldest item, so polling whenever it passes 30 leaves the
            // newest 30.
            for (item in dated) { keep.add(item); if (keep.size > MAX_RECENT) keep.poll() }
            keep.sortedByDescending { it.added }
        }

    val countByCategory: Map<String, Int> = items.groupingBy { it.categoryId }.eachCount()

    companion object { const val MAX_RECENT = 30 }
}
