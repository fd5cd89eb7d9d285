/*
 * Schedules background health syncing whenever the app process starts, as one named periodic job
 * that needs a network connection.
 */
package com.solridor.momentum8

import android.app.Application
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.solridor.momentum8.sync.HealthSyncWorker
import java.util.concurrent.TimeUnit

class MomentumApplication : Application(), Configuration.Provider {
    // WorkManager starts on demand from this, so it also starts where its start-up provider does not run.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()

        // Runs about every 15 minutes, the shortest period WorkManager allows, and only while the
        // device is connected.
        val request = PeriodicWorkRequestBuilder<HealthSyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()

        // The unique name with UPDATE makes each app start update the existing job instead of
        // queueing a second one.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "momentum-health-sync",
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }
}
