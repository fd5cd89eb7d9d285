/*
 * Daily totals and workout sessions, with removed session ids and an optional snapshot window.
 */
package com.solridor.momentum8.data

data class HealthPayload(
    val daily: List<DailyHealth>,
    val sessions: List<WorkoutSummary>,
    val deletedSessionIds: List<String> = emptyList(),
    val snapshotStartAt: String? = null,
    val snapshotEndAt: String? = null,
)
