/*
 * Reads step counts, active calories and exercise sessions from Health Connect and packs them into
 * a HealthPayload, limited to a fixed challenge date range. Callers check availability and
 * permissions through the companion helpers and the two permission checks, request the set from
 * requestablePermissions with the contract from getPermissionContract, and only then call
 * readPayload. readPayload makes one aggregate call per kept day, then pages through exercise
 * sessions with one more aggregate call per session. The lazily created client is the only shared
 * state.
 */
package com.solridor.momentum8.health

import android.content.Context
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.solridor.momentum8.data.DailyHealth
import com.solridor.momentum8.data.HealthPayload
import com.solridor.momentum8.data.WorkoutSummary
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class HealthReader(private val context: Context) {
    /**
     * Built on first use, so both permission checks skip creating it when available reports the
     * SDK missing; requestablePermissions has no such guard.
     */
    private val client by lazy { HealthConnectClient.getOrCreate(context) }

    suspend fun hasForegroundPermission(): Boolean {
        if (!available(context)) return false
        // All three read permissions must be granted, so a partial grant counts as no permission.
        return client.permissionController.getGrantedPermissions().containsAll(foregroundPermissions)
    }

    suspend fun hasBackgroundPermission(): Boolean {
        if (!available(context)) return false
        return HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND in
            client.permissionController.getGrantedPermissions()
    }

    /**
     * Adds the background-read permission only when the device reports that feature as available.
     */
    fun requestablePermissions(): Set<String> {
        val backgroundStatus = client.features.getFeatureStatus(
            HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND
        )
        return if (backgroundStatus == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE) {
            foregroundPermissions + HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND
        } else foregroundPermissions
    }

    suspend fun readPayload(days: Int = 8): HealthPayload {
        // Throws IllegalStateException when Health Connect is unavailable or not fully granted.
        check(hasForegroundPermission()) { "Health Connect permission is required." }

        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val challengeStart = LocalDate.of(2026, 7, 20)
        val challengeFinish = LocalDate.of(2026, 9, 13)
        // Builds the last days dates, oldest first: with days = 8 that is today minus 7 through
        // today. Dates outside the challenge range are dropped, so the list can be empty, and days
        // of 0 or less yields none.
        val daily = (days - 1 downTo 0).map { today.minusDays(it.toLong()) }
            .filterNot { it.isBefore(challengeStart) || it.isAfter(challengeFinish) }.map { date ->
            val start = date.atStartOfDay(zone).toInstant()
            // Using the next midnight instead of adding 24 hours keeps day bounds right across
            // daylight-saving changes.
            val end = date.plusDays(1).atStartOfDay(zone).toInstant()
            val aggregate = client.aggregate(
                AggregateRequest(
                    metrics = setOf(StepsRecord.COUNT_TOTAL, ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(start, end)
                )
            )
            DailyHealth(
                date = date.toString(),
                steps = aggregate[StepsRecord.COUNT_TOTAL] ?: 0L,
                activeCalories = aggregate[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories,
            )
        }

        val workoutSessions = mutableListOf<WorkoutSummary>()
        // The session window starts 30 days back, clamped up to the challenge start's midnight.
        val syncStart = today.minusDays(30).let {
            if (it.isBefore(challengeStart)) challengeStart else it
        }.atStartOfDay(zone).toInstant()
        val rawSyncEnd = Instant.now().plusSeconds(600)
        val challengeEndExclusive = challengeFinish.plusDays(1).atStartOfDay(zone).toInstant()
        // Ends at the earlier of ten minutes past now and the midnight after the challenge finish.
        // Before the challenge starts, or over 30 days after it ends, syncStart is not before
        // syncEnd, so no records are read and both snapshot bounds are null.
        val syncEnd = if (rawSyncEnd.isBefore(challengeEndExclusive)) rawSyncEnd else challengeEndExclusive
        var pageToken: String? = null
        // Reads pages of up to 100 sessions, newest first, until the response carries no next page
        // token.
        if (syncStart < syncEnd) do {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = ExerciseSessionRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(syncStart, syncEnd),
                    ascendingOrder = false,
                    pageToken = pageToken,
                    pageSize = 100
                )
            )
            for (session in response.records) {
                // Calories come from a separate aggregate over the session's start-to-end time, so
                // each session costs one extra call.
                val aggregate = client.aggregate(
                    AggregateRequest(
                        metrics = setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL),
                        timeRangeFilter = TimeRangeFilter.between(session.startTime, session.endTime)
                    )
                )
                workoutSessions += WorkoutSummary(
                    sourceSessionId = session.metadata.id,
                    sourceName = session.metadata.dataOrigin.packageName,
                    exerciseType = "health_connect_${session.exerciseType}",
                    startAt = DateTimeFormatter.ISO_INSTANT.format(session.startTime),
                    endAt = DateTimeFormatter.ISO_INSTANT.format(session.endTime),
                    activeCalories = aggregate[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories,
                )
            }
            pageToken = response.pageToken
        } while (pageToken != null)

        return HealthPayload(
            daily = daily,
            // Keep only the first workout for each source session id.
            sessions = workoutSessions.distinctBy { it.sourceSessionId },
            snapshotStartAt = if (syncStart < syncEnd) DateTimeFormatter.ISO_INSTANT.format(syncStart) else null,
            snapshotEndAt = if (syncStart < syncEnd) DateTimeFormatter.ISO_INSTANT.format(syncEnd) else null,
        )
    }

    companion object {
        /**
         * The read permissions readPayload needs; hasForegroundPermission requires every one.
         */
        val foregroundPermissions = setOf(
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getReadPermission(ExerciseSessionRecord::class),
            HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
        )

        /**
         * Any status other than SDK_AVAILABLE counts as unavailable.
         */
        fun available(context: Context) =
            HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

        /**
         * Launch it with requestablePermissions; the result is the granted set, which
         * hasForegroundPermission can recheck.
         */
        fun getPermissionContract(): ActivityResultContract<Set<String>, Set<String>> =
            PermissionController.createRequestPermissionResultContract()
    }
}
