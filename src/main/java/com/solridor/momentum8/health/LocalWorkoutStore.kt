/*
 * Holds every logged workout in one JSON array string under a single preferences key. add reads
 * the array, appends one object and writes the whole string back, and pending turns each object
 * into a WorkoutSummary. markUploaded deletes the key, so it removes every stored workout,
 * including any added after pending was last read.
 */
package com.solridor.momentum8.health

import android.content.Context
import com.solridor.momentum8.data.WorkoutSummary
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Workouts logged in the app, kept on the device as JSON until a sync has sent them.
 */
class LocalWorkoutStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("momentum8-workouts", Context.MODE_PRIVATE)

    // The workout ends now, after the given minutes.
    fun add(exerciseType: String, minutes: Int, activeCalories: Double?) {
        val end = Instant.now()
        // Putting a null kcal leaves that key out, so add("swim", 20, null) stores only the id,
        // the type, the end and a start 1200 seconds before the end.
        val workout = JSONObject().put("id", "app-${UUID.randomUUID()}").put("type", exerciseType)
            .put("start", "${end.minusSeconds(minutes * 60L)}").put("end", "$end").put("kcal", activeCalories)
        prefs.edit().putString("pending", stored().put(workout).toString()).apply()
    }

    fun pending() = stored().let { values ->
        (0 until values.length()).map {
            val item = values.getJSONObject(it)
            // A missing kcal reads as NaN and becomes null. The source name is this app's package
            // for every entry, and distance is never stored.
            WorkoutSummary(item.getString("id"), context.packageName, item.getString("type"), item.getString("start"),
                item.getString("end"), activeCalories = item.optDouble("kcal").takeUnless(Double::isNaN))
        }
    }

    fun markUploaded() = prefs.edit().remove("pending").apply()

    private fun stored() = JSONArray(prefs.getString("pending", "[]"))
}
