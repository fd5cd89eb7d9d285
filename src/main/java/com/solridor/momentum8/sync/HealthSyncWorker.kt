/*
 * Runs the sync engine as background work, reading the health store only with background
 * permission, and turns each outcome into a WorkManager result.
 */
package com.solridor.momentum8.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.solridor.momentum8.data.TokenStore
import com.solridor.momentum8.health.HealthReader

class HealthSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // A signed-out user ends as success, so the work is not retried.
        if (TokenStore(applicationContext).token() == null) return Result.success()
        return try {
            HealthSyncEngine(applicationContext).sync(includeHealthStore = HealthReader(applicationContext).hasBackgroundPermission())
            Result.success()
        } catch (e: SecurityException) {
            // Permission failures are not retried.
            Result.success()
        } catch (e: Exception) {
            // Values 0 through 4 retry; at 5 the work fails.
            if (runAttemptCount < 5) Result.retry() else Result.failure()
        }
    }
}
