/*
 * Builds one health payload from the health store and locally pending workouts, uploads it with
 * the stored sign-in token, and returns the server's dashboard. Local workouts are marked uploaded
 * only after that upload succeeds.
 */
package com.solridor.momentum8.sync

import android.content.Context
import com.solridor.momentum8.data.HealthDashboard
import com.solridor.momentum8.data.HealthPayload
import com.solridor.momentum8.data.MomentumApi
import com.solridor.momentum8.data.TokenStore
import com.solridor.momentum8.data.WorkoutSummary
import com.solridor.momentum8.health.HealthReader
import com.solridor.momentum8.health.LocalWorkoutStore

class HealthSyncEngine(context: Context) {
    private val tokenStore = TokenStore(context)
    private val api = MomentumApi()
    private val health = HealthReader(context)
    private val local = LocalWorkoutStore(context)

    suspend fun sync(includeHealthStore: Boolean = true): HealthDashboard {
        val token = tokenStore.token() ?: error("Sign in before syncing.")
        // If includeHealthStore is false or foreground permission is missing, the payload starts
        // empty, so only local workouts are sent.
        val healthPayload = if (includeHealthStore && health.hasForegroundPermission()) health.readPayload() else HealthPayload(emptyList(), emptyList())
        val pendingWorkouts = local.pending()
        // Locally logged workouts are merged in; duplicates are dropped by source session id.
        val payload = healthPayload.copy(
            sessions = (healthPayload.sessions + pendingWorkouts).distinctBy(WorkoutSummary::sourceSessionId),
        )
        val dashboard = api.sync(token, payload)
        // This is reached only if api.sync returned, so a failed upload leaves markUploaded
        // uncalled.
        if (pendingWorkouts.isNotEmpty()) {
            local.markUploaded()
        }
        return dashboard
    }
}
