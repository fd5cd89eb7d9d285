package com.solridor.momentum8

import android.app.Application
import androidx.health.connect.client.permission.HealthPermission
import androidx.test.core.app.ApplicationProvider
import com.solridor.momentum8.data.WorkoutSummary
import com.solridor.momentum8.health.HealthReader
import com.solridor.momentum8.stubs.HealthConnectStandIn
import io.mockk.unmockkAll
import java.time.*
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthReaderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val reader = HealthReader(app)

    @After
    fun reset() = HealthConnectStandIn.records.clear().also { unmockkAll() }

    private fun grant() = shadowOf(app).grantPermissions(*HealthReader.foregroundPermissions.toTypedArray())

    @Test
    fun readsTheChallengeDaysAndEverySessionAcrossPages() = runBlocking {
        grant()
        val noon = inChallenge()
        // Steps fall on 11 and 12 August and calories only on the 12th. On the 12th, 120 kcal at
        // noon plus 30 kcal two hours earlier make 150, while the 11th has no calories and gives
        // null.
        HealthConnectStandIn.records += listOf(steps(noon.minusSeconds(86_400), 4000), steps(noon, 1500),
            calories(noon, 120.0), calories(noon.minusSeconds(7200), 30.0))
        // The 101 sessions are two hours apart going back from noon, so s1 is the latest, and the
        // expected order is newest first.
        HealthConnectStandIn.records += (1..101).map { session("s$it", noon.minusSeconds(it * 7200L)) }

        val payload = reader.readPayload()

        assertEquals((5..12).map { "2026-08-%02d".format(it) }, payload.daily.map { it.date })
        assertEquals(listOf(4000L to null, 1500L to 150.0), payload.daily.takeLast(2).map { it.steps to it.activeCalories })
        assertEquals((1..101).map { "s$it" }, payload.sessions.map { it.sourceSessionId })
        // s1 runs from noon minus 7200 seconds to noon minus 5400 and contains the 30 kcal record
        // that starts with it, which is expected as its active calories.
        assertEquals(WorkoutSummary("s1", "com.example.watch", "health_connect_56", "${noon.minusSeconds(7200)}",
            "${noon.minusSeconds(5400)}", activeCalories = 30.0), payload.sessions[0])
        val start = LocalDate.of(2026, 7, 20).atStartOfDay(ZoneId.systemDefault()).toInstant()
        // Noon plus 600 seconds is also when the noon steps and calorie records end.
        assertEquals(listOf("$start", "${noon.plusSeconds(600)}"), listOf(payload.snapshotStartAt, payload.snapshotEndAt))
    }

    @Test
    fun afterTheChallengeNothingIsRead() = runBlocking {
        grant()
        // The clock is not mocked here, so this test relies on the real date being past the
        // challenge.
        HealthConnectStandIn.records += steps(Instant.now().minusSeconds(3600), 800)
        val payload = reader.readPayload()
        assertEquals(listOf(0, 0, null, null), listOf(payload.daily.size, payload.sessions.size, payload.snapshotStartAt, payload.snapshotEndAt))
    }

    @Test
    fun withoutTheReadPermissionsNothingIsRead() = runBlocking {
        assertFalse(reader.hasForegroundPermission())
        assertThrows(IllegalStateException::class.java) { runBlocking { reader.readPayload() } }
        assertTrue(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND in reader.requestablePermissions())
    }
}
