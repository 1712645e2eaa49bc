package com.bramerio.tvwatch

/** Base URL of the sync server. */
const val SYNC_URL = "https://sync.example"
