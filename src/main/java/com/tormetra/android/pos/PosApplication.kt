/*
 * Hands WorkManager a configuration built with every builder setting left at its default.
 */
package com.tormetra.android.pos

import android.app.Application
import androidx.work.Configuration

// Provides WorkManager's configuration, so that WorkManager initialises on demand.
class PosApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
