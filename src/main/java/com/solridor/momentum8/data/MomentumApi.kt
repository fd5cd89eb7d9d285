/*
 * Sends JSON requests to the mobile API endpoint and turns the replies into app models. Each
 * request body carries an "action" field. Every public call builds its body and passes it to
 * request, which adds the token when one is given, posts on the IO dispatcher and returns the
 * "data" object of a reply whose "ok" is true; otherwise it throws MomentumApiException. roster
 * and login send no token, and login returns the token that sync, summary and logout then pass.
 * sync and summary both read the "health" object through toDashboard.
 */
package com.solridor.momentum8.data

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MomentumApi {
    suspend fun roster(): Roster {
        val data = request(JSONObject().put("action", "roster"))
        val values = data.getJSONArray("members")
        // Maps the "members" entries in order. A missing key or a wrong type makes getInt,
        // getString or getBoolean throw a JSONException instead of skipping the entry.
        return Roster((0 until values.length()).map {
            val item = values.getJSONObject(it)
            Member(item.getInt("id"), item.getString("name"), item.getBoolean("claimed"))
        })
    }

    suspend fun login(memberId: Int, pin: String, deviceId: String, deviceName: String): MobileSession {
        val data = request(
            JSONObject()
                .put("action", "login")
                .put("member_id", memberId)
                .put("pin", pin)
                .put("device_id", deviceId)
                .put("platform", "android")
                .put("device_name", deviceName)
        )
        // The token comes from the top level of data and the name from its nested "member" object;
        // both must be present or the call throws.
        return MobileSession(
            token = data.getString("token"),
            memberName = data.getJSONObject("member").getString("name")
        )
    }

    suspend fun sync(token: String, payload: HealthPayload): HealthDashboard {
        val body = JSONObject()
            .put("action", "sync")
        body.put("daily_totals", JSONArray().apply {
            payload.daily.forEach { entry ->
                put(JSONObject()
                    .put("date", entry.date)
                    .put("steps", entry.steps)
                    .apply {
                        // Missing distance or calories are left out of the entry rather than sent
                        // as JSON null, so the server sees the key as absent.
                        entry.distanceMeters?.let { put("distance_meters", it) }
                        entry.activeCalories?.let { put("active_calories", it) }
                    })
            }
        })
        body.put("sessions", JSONArray().apply {
            payload.sessions.forEach { session ->
                put(JSONObject()
                    .put("source_session_id", session.sourceSessionId)
                    .put("source_name", session.sourceName)
                    .put("exercise_type", session.exerciseType)
                    .put("start_at", session.startAt)
                    .put("end_at", session.endAt)
                    .apply {
                        session.distanceMeters?.let { put("distance_meters", it) }
                        session.activeCalories?.let { put("active_calories", it) }
                    })
            }
        })
        body.put("deleted_session_ids", JSONArray(payload.deletedSessionIds))
        // The snapshot window is sent only when both ends are set; if only one end is set, neither
        // is sent.
        if (payload.snapshotStartAt != null && payload.snapshotEndAt != null) {
            body.put("session_snapshot", JSONObject()
                .put("start_at", payload.snapshotStartAt)
                .put("end_at", payload.snapshotEndAt))
        }
        // A new key is made on each sync call, so calling sync twice with the same payload sends
        // two different keys.
        val idempotencyKey = UUID.randomUUID().toString()
        val response = request(body, token, idempotencyKey)
        // isNull is true both for a JSON null and for a missing key, so either case gives a null
        // syncedAt.
        val syncedAt = if (response.isNull("synced_at")) null else response.getString("synced_at")
        return response.getJSONObject("health").toDashboard(syncedAt = syncedAt)
    }

    suspend fun summary(token: String): HealthDashboard {
        val data = request(
            JSONObject().put("action", "summary").put("days", 8),
            token
        )
        // A summary carries no sync time, so syncedAt is always null here.
        return data.getJSONObject("health").toDashboard(null)
    }

    suspend fun logout(token: String) {
        request(JSONObject().put("action", "logout"), token)
    }

    private fun JSONObject.toDashboard(syncedAt: String?): HealthDashboard {
        val days = getJSONArray("daily")
        // Only the last element of "daily" counts as today; for three days that is index 2. An
        // empty array gives an empty object, so every field falls back to its zero default.
        val today = if (days.length() > 0) days.getJSONObject(days.length() - 1) else JSONObject()
        return HealthDashboard(
            steps = today.optLong("steps", 0),
            activeCalories = today.optDouble("active_calories", 0.0),
            normalActiveCalories = today.optDouble("normal_active_calories", 0.0),
            exerciseActiveCalories = today.optDouble("exercise_active_calories", 0.0),
            trackedMinutes = today.optInt("exercise_tracked_minutes", 0),
            effectiveMinutes = today.optInt("exercise_minutes", 0),
            exercisePoints = today.optInt("exercise_points", 0),
            syncedAt = syncedAt
        )
    }

    // Posts the body on the IO dispatcher and unwraps the "data" object of an ok envelope.
    private suspend fun request(
        body: JSONObject,
        token: String? = null,
        idempotencyKey: String? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        // This writes into the caller's body object. The token travels in the body as auth_token
        // and in two headers.
        if (token != null) body.put("auth_token", token)
        val connection = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            if (token != null) {
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("X-Momentum8-Token", token)
            }
            idempotencyKey?.let { setRequestProperty("Idempotency-Key", it) }
        }
        try {
            OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { it.write(body.toString()) }
            // Non-2xx replies are read from errorStream, which can be null. An empty text then
            // fails to parse and is reported as unreadable_response with the HTTP status.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(text) }.getOrNull()
                ?: throw MomentumApiException("unreadable_response", connection.responseCode, "Momentum 8 returned an unreadable response.")
            // optBoolean gives false when "ok" is missing, so such a reply fails even with status
            // 200. A missing or blank code or message is replaced by the defaults.
            if (!json.optBoolean("ok")) {
                val error = json.optJSONObject("error")
                throw MomentumApiException(
                    code = error?.optString("code").takeUnless { it.isNullOrBlank() } ?: "phone_sync_failed",
                    status = connection.responseCode,
                    message = error?.optString("message").takeUnless { it.isNullOrBlank() } ?: "Phone sync failed."
                )
            }
            // This throws JSONException if "ok" is true but "data" is missing.
            json.getJSONObject("data")
        } finally {
            // Runs on success and after any exception thrown above.
            connection.disconnect()
        }
    }

    /**
     * ENDPOINT is a getter, so the system property is read again on every request, and a change
     * takes effect on the next call.
     */
    companion object {
        // Runs and tests set momentum8.endpoint to a server on their own machine.
        private val ENDPOINT: String
            get() = System.getProperty("momentum8.endpoint", "https://api.example/momentum8/mobile-api.php")
    }
}
