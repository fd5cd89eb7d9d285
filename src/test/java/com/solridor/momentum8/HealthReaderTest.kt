package com.solridor.momentum8

import android.app.Application
import androidx.health.connect.client.permission.HealthPermission
import androidx.test.core.app.ApplicationProvider
import com.solridor.momentum8.health.HealthReader
import com.solridor.momentum8.stubs.HealthConnectStandIn
import io.mockk.unmockkAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthReaderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val reader = HealthReader(app)

    @Before
    fun emptyHealthConnect() = HealthConnectStandIn.records.clear()

    @After
    fun realClock() = unmockkAll()

    private fun grant() = shadowOf(app).grantPermissions(*HealthReader.foregroundPermissions.toTypedArray())

    @Test
    fun readsTheChallengeDaysAndEverySessionAcrossPages() = runBlocking {
        grant()
        val noon = inChallenge()
        val day = 86_400L
        HealthConnectStandIn.records += listOf(steps(noon.minusSeconds(day), 4000), steps(noon, 1500),
            steps(noon.minusSeconds(3600), 500), calories(noon, 120.0), calories(noon.minusSeconds(40 * day), 99.0))
        HealthConnectStandIn.records += (1..101).map { session("s$it", noon.minusSeconds(it * 7200L), 30) }

        val payload = reader.readPayload()

        assertEquals((5..12).map { "2026-08-%02d".format(it) }, payload.daily.map { it.date })
        assertEquals(2000L to 120.0, payload.daily.last().let { it.steps to it.activeCalories })
        assertEquals(4000L, payload.daily[6].steps)
        assertNull(payload.daily[6].activeCalories)
        assertEquals(101, payload.sessions.map { it.sourceSessionId }.toSet().size)
        val latest = payload.sessions.first()
        assertEquals(listOf("s1", "com.example.watch", "health_connect_56", noon.minusSeconds(7200).toString(),
            noon.minusSeconds(5400).toString()),
            listOf(latest.sourceSessionId, latest.sourceName, latest.exerciseType, latest.startAt, latest.endAt))
        assertEquals("2026-07-20", java.time.LocalDate.ofInstant(java.time.Instant.parse(payload.snapshotStartAt), java.time.ZoneId.systemDefault()).toString())
        assertEquals(noon.plusSeconds(600).toString(), payload.snapshotEndAt)
    }

    @Test
    fun afterTheChallengeNothingIsRead() = runBlocking {
        grant()
        HealthConnectStandIn.records += steps(java.time.Instant.now().minusSeconds(3600), 800)
        val payload = reader.readPayload()
        assertEquals(listOf(emptyList<Any>(), emptyList<Any>(), null, null),
            listOf(payload.daily, payload.sessions, payload.snapshotStartAt, payload.snapshotEndAt))
    }

    @Test
    fun withoutTheReadPermissionsNothingIsRead() = runBlocking {
        assertFalse(reader.hasForegroundPermission())
        assertThrows(IllegalStateException::class.java) { runBlocking { reader.readPayload() } }
        assertTrue(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND in reader.requestablePermissions())
    }
}
