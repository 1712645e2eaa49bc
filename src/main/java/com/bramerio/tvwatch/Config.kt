package com.bramerio.tvwatch

/** Base URL of the sync server; the system property `tvwatch.sync` points runs and tests elsewhere. */
val SYNC_URL: String get() = System.getProperty("tvwatch.sync") ?: "https://sync.example"

/** Base URL of the update server; the system property `tvwatch.updates` points it elsewhere. */
val UPDATE_URL: String get() = System.getProperty("tvwatch.updates") ?: "https://updates.example"
