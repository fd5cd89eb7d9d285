package com.solridor.momentum8.health

import android.content.Context
import com.solridor.momentum8.data.WorkoutSummary
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Workouts logged in the app, kept on the device as a JSON array until a sync has sent them.
 */
class LocalWorkoutStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("momentum8-workouts", Context.MODE_PRIVATE)

    // The workout is taken to end now and to have lasted the given minutes.
    fun add(exerciseType: String, minutes: Int, activeCalories: Double?) {
        val end = Instant.now()
        val workout = JSONObject()
            .put("id", "app-${UUID.randomUUID()}")
            .put("type", exerciseType)
            .put("start", end.minusSeconds(minutes * 60L).toString())
            .put("end", end.toString())
        activeCalories?.let { workout.put("calories", it) }
        prefs.edit().putString(PENDING, stored().put(workout).toString()).apply()
    }

    fun pending(): List<WorkoutSummary> {
        val values = stored()
        return (0 until values.length()).map {
            val item = values.getJSONObject(it)
            WorkoutSummary(
                sourceSessionId = item.getString("id"),
                sourceName = context.packageName,
                exerciseType = item.getString("type"),
                startAt = item.getString("start"),
                endAt = item.getString("end"),
                activeCalories = if (item.has("calories")) item.getDouble("calories") else null,
            )
        }
    }

    fun markUploaded() {
        prefs.edit().remove(PENDING).apply()
    }

    private fun stored() = JSONArray(prefs.getString(PENDING, "[]"))

    private companion object {
        const val PENDING = "pending"
    }
}
