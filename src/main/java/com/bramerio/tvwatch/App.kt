package com.bramerio.tvwatch

import android.app.Application

/** Process-wide services, started before any activity runs. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Initialized here so both services are ready before any activity's onCreate.
        Sync.init(this)
        Remote.init(this)
    }
}
