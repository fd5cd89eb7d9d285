/*
 * Summary figures shown in the Today panel, returned by the summary call and by a sync.
 */
package com.solridor.momentum8.data

data class HealthDashboard(
    val steps: Long,
    val activeCalories: Double,
    val normalActiveCalories: Double,
    val exerciseActiveCalories: Double,
    val trackedMinutes: Int,
    val effectiveMinutes: Int,
    val exercisePoints: Int,
    val syncedAt: String?,
)
