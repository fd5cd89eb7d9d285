/*
 * One day's step count, with optional distance and active calories.
 */
package com.solridor.momentum8.data

data class DailyHealth(
    val date: String,
    val steps: Long,
    val distanceMeters: Double? = null,
    val activeCalories: Double? = null,
)
