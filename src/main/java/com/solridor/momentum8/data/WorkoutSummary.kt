package com.solridor.momentum8.data

/**
 * One workout, with ISO instants; distance and calories default to null when absent.
 */
data class WorkoutSummary(
    val sourceSessionId: String,
    val sourceName: String,
    val exerciseType: String,
    val startAt: String,
    val endAt: String,
    val distanceMeters: Double? = null,
    val activeCalories: Double? = null,
)
