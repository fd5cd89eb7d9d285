package com.solridor.momentum8.stubs

import com.sun.net.httpserver.HttpExchange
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
 * Stand-in for the challenge's mobile API, whose server can't be reached here: the same JSON
 * actions on 127.0.0.1, worked out in memory from what the clients send. Alone it runs as
 * `main(port, member names...)`; MomentumApi reaches it through the momentum8.endpoint property.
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
    val url get() = "http://127.0.0.1:${server.address.port}/mobile-api.php"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    // A request whose Idempotency-Key was seen before gets the first answer again, unapplied.
    @Synchronized
    private fun answer(exchange: HttpExchange) {
        val key = exchange.requestHeaders.getFirst("Idempotency-Key")
        val (status, text) = key?.let { answered[it] }
            ?: handle(exchange.requestBody.readBytes().decodeToString()).also { if (key != null) answered[key] = it }
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun handle(text: String): Pair<Int, String> = try {
        val body = JSONObject(text)
        val data = when (val action = body.optString("action")) {
            "roster" -> JSONObject().put("members", JSONArray(members.map {
                JSONObject().put("id", it.id).put("name", it.name).put("claimed", it.pin != null)
            }))
            "login" -> login(body)
            "sync" -> sync(account(body), body)
            "summary" -> JSONObject().put("health", health(account(body), body.getInt("days")))
            "logout" -> JSONObject().also { account(body); tokens.remove(body.getString("auth_token")) }
            else -> throw Failure(400, "unknown_action", "Unknown action '$action'.")
        }
        200 to JSONObject().put("ok", true).put("data", data).toString()
    } catch (e: Failure) {
        e.status to error(e.code, e.message!!)
    } catch (e: Exception) {
        400 to error("bad_request", "The request is not readable: ${e.message}")
    }

    private fun error(code: String, message: String) =
        JSONObject().put("ok", false).put("error", JSONObject().put("code", code).put("message", message)).toString()

    private fun account(body: JSONObject) =
        tokens[body.optString("auth_token")] ?: throw Failure(401, "invalid_token", "Sign in again.")

    // The first login claims the member and sets its PIN; later ones must give the same PIN.
    private fun login(body: JSONObject): JSONObject {
        val member = members.find { it.id == body.getInt("member_id") }
            ?: throw Failure(404, "unknown_member", "That member is not on the roster.")
        val pin = body.getString("pin")
        listOf("device_id", "platform", "device_name").forEach { body.getString(it) }
        if (pin.isBlank()) throw Failure(400, "pin_required", "Type your PIN.")
        if (member.pin == null) member.pin = pin
        if (member.pin != pin) throw Failure(403, "wrong_pin", "That PIN is not right.")
        val token = UUID.randomUUID().toString()
        tokens[token] = member
        return JSONObject().put("token", token).put("member", JSONObject().put("id", member.id).put("name", member.name))
    }

    private fun sync(member: Account, body: JSONObject): JSONObject {
        body.getJSONArray("daily_totals").objects().forEach { member.days[it.getString("date")] = it }
        val sent = body.getJSONArray("sessions").objects()
        // The snapshot is Health Connect's: its kept sessions inside the window that it no longer
        // lists are gone from the phone. Workouts logged in the app are not part of it.
        body.optJSONObject("session_snapshot")?.let { window ->
            val range = Instant.parse(window.getString("start_at"))..Instant.parse(window.getString("end_at"))
            val listed = sent.map { it.getString("source_session_id") }.toSet()
            member.sessions.values.removeIf {
                it.getString("exercise_type").startsWith("health_connect_") &&
                    Instant.parse(it.getString("start_at")) in range && it.getString("source_session_id") !in listed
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
        val daily = (days - 1 downTo 0).map { LocalDate.now(zone).minusDays(it.toLong()) }.map { date ->
            val day = member.days[date.toString()]
            val workouts = member.sessions.values.filter {
                LocalDate.ofInstant(Instant.parse(it.getString("start_at")), zone) == date
            }
            val minutes = workouts.map {
                Duration.between(Instant.parse(it.getString("start_at")), Instant.parse(it.getString("end_at"))).toMinutes()
            }
            val effective = minutes.filter { it >= 10 }.sum()
            val active = day?.optDouble("active_calories", 0.0) ?: 0.0
            val exercise = workouts.sumOf { it.optDouble("active_calories", 0.0) }
            JSONObject().put("date", date.toString()).put("steps", day?.getLong("steps") ?: 0L)
                .put("active_calories", active).put("exercise_active_calories", exercise)
                .put("normal_active_calories", maxOf(active - exercise, 0.0))
                .put("exercise_tracked_minutes", minutes.sum()).put("exercise_minutes", effective)
                .put("exercise_points", effective / 10)
        }
        return JSONObject().put("daily", JSONArray(daily))
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}

fun main(args: Array<String>) {
    val server = ChallengeServer(args.drop(1), args[0].toInt())
    println("Challenge server stand-in at ${server.url}")
}
