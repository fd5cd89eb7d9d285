package com.solridor.momentum8.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the challenge's server, which can't be reached here: its JSON actions on 127.0.0.1,
 * worked out in memory from what clients send. Alone: main(port, member names...).
 */
class ChallengeServer(names: List<String>, port: Int = 0) {
    private class Account(val id: Int, val name: String, var pin: String? = null) {
        val days = mutableMapOf<String, JSONObject>()
        val sessions = mutableMapOf<String, JSONObject>()
    }

    private class Failure(val status: Int, val code: String, message: String) : Exception(message)

    private val members = names.mapIndexed { i, name -> Account(i + 1, name) }
    private val tokens = mutableMapOf<String, Account>()
    private val answered = mutableMapOf<String, Pair<Int, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        // A request with a known Idempotency-Key gets the first answer again.
        server.createContext("/") { exchange ->
            exchange.use {
                val key = it.requestHeaders.getFirst("Idempotency-Key")
                val (status, text) = synchronized(this) {
                    answered[key] ?: handle(it.requestBody.readBytes().decodeToString()).also { a -> if (key != null) answered[key] = a }
                }
                it.sendResponseHeaders(status, 0)
                it.responseBody.write(text.toByteArray())
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(text: String): Pair<Int, String> = try {
        val body = JSONObject(text)
        val member = { tokens[body.optString("auth_token")] ?: throw Failure(401, "invalid_token", "Sign in again.") }
        val data = when (val action = body.optString("action")) {
            "roster" -> JSONObject().put("members", JSONArray(members.map {
                JSONObject().put("id", it.id).put("name", it.name).put("claimed", it.pin != null)
            }))
            "login" -> login(body)
            "sync" -> sync(member(), body)
            "summary" -> JSONObject().put("health", health(member(), body.getInt("days")))
            "logout" -> JSONObject().also { tokens.remove(body.getString("auth_token"), member()) }
            else -> throw Failure(400, "unknown_action", "Unknown action $action.")
        }
        200 to JSONObject().put("ok", true).put("data", data).toString()
    } catch (e: Exception) {
        val failure = e as? Failure ?: Failure(400, "bad_request", "Bad request: $e")
        failure.status to JSONObject().put("ok", false).put("error",
            JSONObject().put("code", failure.code).put("message", failure.message)).toString()
    }

    // The first login claims the member and sets its PIN; later ones must give the same PIN.
    private fun login(body: JSONObject): JSONObject {
        val member = members.first { it.id == body.getInt("member_id") }
        val pin = body.getString("pin").ifBlank { throw Failure(400, "pin_required", "Type your PIN.") }
        if (pin != (member.pin ?: pin)) throw Failure(403, "wrong_pin", "That PIN is not right.")
        member.pin = pin
        val token = UUID.randomUUID().toString()
        tokens[token] = member
        return JSONObject().put("token", token).put("member", JSONObject().put("name", member.name))
    }

    private fun sync(member: Account, body: JSONObject): JSONObject {
        body.getJSONArray("daily_totals").objects().forEach { member.days[it.getString("date")] = it }
        val sent = body.getJSONArray("sessions").objects()
        // The snapshot is Health Connect's, so workouts logged in the app stay.
        body.optJSONObject("session_snapshot")?.let { window ->
            val range = Instant.parse(window.getString("start_at"))..Instant.parse(window.getString("end_at"))
            val listed = sent.map { it.getString("source_session_id") }
            member.sessions.values.removeIf {
                it.getString("exercise_type").startsWith("health_connect_") &&
                    it.instant("start_at") in range && it.getString("source_session_id") !in listed
            }
        }
        sent.forEach { member.sessions[it.getString("source_session_id")] = it }
        val deleted = body.getJSONArray("deleted_session_ids")
        for (i in 0 until deleted.length()) member.sessions.remove(deleted.getString(i))
        return JSONObject().put("synced_at", Instant.now().toString()).put("health", health(member, 8))
    }

    // One entry a day, oldest first and today last.
    private fun health(member: Account, days: Int): JSONObject {
        val zone = ZoneId.systemDefault()
        return JSONObject().put("daily", JSONArray((days - 1 downTo 0).map { back ->
            val date = LocalDate.now(zone).minusDays(back.toLong())
            val day = member.days[date.toString()] ?: JSONObject()
            val workouts = member.sessions.values.filter { LocalDate.ofInstant(it.instant("start_at"), zone) == date }
            val minutes = workouts.map { Duration.between(it.instant("start_at"), it.instant("end_at")).toMinutes() }
            val effective = minutes.filter { it >= 10 }.sum()
            val active = day.optDouble("active_calories", 0.0)
            val exercise = workouts.sumOf { it.optDouble("active_calories", 0.0) }
            JSONObject().put("date", "$date").put("steps", day.optLong("steps")).put("active_calories", active)
                .put("exercise_active_calories", exercise).put("normal_active_calories", maxOf(active - exercise, 0.0))
                .put("exercise_tracked_minutes", minutes.sum()).put("exercise_minutes", effective)
                .put("exercise_points", effective / 10)
        }))
    }

    private fun JSONObject.instant(name: String) = Instant.parse(getString(name))

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}

fun main(args: Array<String>) = println("Challenge server stand-in at " + ChallengeServer(args.drop(1), args[0].toInt()).url)
