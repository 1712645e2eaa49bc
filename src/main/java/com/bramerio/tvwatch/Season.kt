/*
 * Holds one season's number with its list of episodes.
 */
package com.bramerio.tvwatch

data class Season(val number: String, val episodes: List<Episode>)
