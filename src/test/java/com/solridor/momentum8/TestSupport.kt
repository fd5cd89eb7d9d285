package com.solridor.momentum8

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import com.solridor.momentum8.stubs.ChallengeServer
import io.mockk.every
import io.mockk.mockkStatic
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset.UTC

fun startServer(vararg names: String) = ChallengeServer(names.toList()).also { System.setProperty("momentum8.endpoint", it.url) }

// Puts the clock at noon on 2026-08-12, inside the challenge, until unmockkAll.
fun inChallenge(): Instant {
    val noon = LocalDate.of(2026, 8, 12).atTime(12, 0).atZone(ZoneId.systemDefault())
    // Only LocalDate.now(zone) and Instant.now() are stubbed, and callers must run unmockkAll
    // afterwards, as the test classes' @After methods do.
    mockkStatic(LocalDate::class, Instant::class)
    every { LocalDate.now(any<ZoneId>()) } returns noon.toLocalDate()
    every { Instant.now() } returns noon.toInstant()
    return noon.toInstant()
}

/**
 * Steps and calorie records last 600 seconds, so those started at noon end at noon plus 600.
 */
fun steps(start: Instant, count: Long) = StepsRecord(start, UTC, start.plusSeconds(600), UTC, count, Metadata.manualEntry())

fun calories(start: Instant, kcal: Double) =
    ActiveCaloriesBurnedRecord(start, UTC, start.plusSeconds(600), UTC, Energy.kilocalories(kcal), Metadata.manualEntry())

/**
 * Sessions last 1800 seconds, carry the id and origin package in their metadata, and use exercise
 * type 56.
 */
fun session(id: String, start: Instant) = ExerciseSessionRecord(start, UTC, start.plusSeconds(1800), UTC,
    Metadata(0, id, DataOrigin("com.example.watch"), start, null, 0, null), 56, exerciseRoute = null)
