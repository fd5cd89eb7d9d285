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
import java.time.ZoneOffset

// Starts the server's stand-in with these members and points MomentumApi at it.
fun startServer(vararg names: String) =
    ChallengeServer(names.toList()).also { System.setProperty("momentum8.endpoint", it.url) }

// Puts the clock at noon on 2026-08-12, inside the challenge; unmockkAll puts it back.
fun inChallenge(): Instant {
    val noon = LocalDate.of(2026, 8, 12).atTime(12, 0).atZone(ZoneId.systemDefault())
    mockkStatic(LocalDate::class, Instant::class)
    every { LocalDate.now(any<ZoneId>()) } returns noon.toLocalDate()
    every { Instant.now() } returns noon.toInstant()
    return noon.toInstant()
}

private val metadata = Metadata.manualEntry()

fun steps(start: Instant, count: Long) = StepsRecord(start, ZoneOffset.UTC, start.plusSeconds(600), ZoneOffset.UTC, count, metadata)

fun calories(start: Instant, kcal: Double) =
    ActiveCaloriesBurnedRecord(start, ZoneOffset.UTC, start.plusSeconds(600), ZoneOffset.UTC, Energy.kilocalories(kcal), metadata)

fun session(id: String, start: Instant, minutes: Long) = ExerciseSessionRecord(
    start, ZoneOffset.UTC, start.plusSeconds(minutes * 60), ZoneOffset.UTC,
    Metadata(Metadata.RECORDING_METHOD_ACTIVELY_RECORDED, id, DataOrigin("com.example.watch"), Instant.EPOCH, null, 0, null),
    ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
    exerciseRoute = null,
)
