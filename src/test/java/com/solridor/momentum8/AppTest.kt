/*
 * Runs the application's start and HealthSyncWorker under Robolectric. One test checks that
 * onCreate leaves exactly one unique periodic sync, every 15 minutes, on a connected network. The
 * other runs the worker by hand with chosen attempt counts: before sign-in, after it, and with the
 * server stopped.
 */
package com.solridor.momentum8

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.solridor.momentum8.data.*
import com.solridor.momentum8.health.LocalWorkoutStore
import com.solridor.momentum8.sync.HealthSyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = ApplicationProvider.getApplicationContext<MomentumApplication>()

    @Test
    fun theLaunchKeepsOneSyncEveryFifteenMinutes() {
        app.onCreate()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("momentum-health-sync").get().single()
        assertEquals(15 * 60_000L, work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
    }

    @Test
    fun theWorkerSyncsWhenSignedInAndRetriesUntilTheFifthAttempt() = runBlocking {
        // Each call builds a fresh worker with the given run attempt count and runs doWork to its
        // result.
        val work = { attempt: Int -> runBlocking { TestListenableWorkerBuilder<HealthSyncWorker>(app).setRunAttemptCount(attempt).build().doWork() } }
        val store = LocalWorkoutStore(app)
        store.add("swim", 20, null)
        // No token is saved and no server is running yet, but this run still returns success.
        assertEquals(Result.success(), work(0))
        val server = startServer("Ana")
        TokenStore(app).save(MomentumApi().login(1, "1234", "phone-1", "Pixel"))
        assertEquals(Result.success(), work(0))
        assertEquals(0, store.pending().size)
        // With the server stopped, attempt 4 gives retry and attempt 5 gives failure, and the new
        // workout is kept in the store.
        server.stop()
        store.add("row", 15, 80.0)
        assertEquals(listOf(Result.retry(), Result.failure()), listOf(work(4), work(5)))
        assertEquals(1, store.pending().size)
    }
}
