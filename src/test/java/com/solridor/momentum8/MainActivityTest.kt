package com.solridor.momentum8

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.solridor.momentum8.data.*
import com.solridor.momentum8.health.*
import com.solridor.momentum8.stubs.HealthConnectStandIn
import io.mockk.unmockkAll
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This is a field, so each test gets its own server, started before the rule launches the
     * activity.
     */
    private val server = startServer("Ana", "Ben")

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = server.stop().also { HealthConnectStandIn.records.clear(); unmockkAll() }

    private fun see(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty() }

    private fun find(text: String, substring: Boolean = false) = see(text).let { rule.onNodeWithText(text, substring).performScrollTo() }

    /**
     * Matching by substring finds Ana's entry both before and after it shows as claimed.
     */
    private fun signIn(pin: String) {
        find("Ana", true).performClick()
        find("PIN").performTextReplacement(pin)
        find("Sign in").performClick()
    }

    @Test
    fun signInTellsWhatIsWrongThenShowsTheDashboard() {
        // This claims Ana with PIN 1234 first, so the later 9999 gets the wrong-PIN answer instead
        // of claiming her.
        runBlocking { MomentumApi().login(1, "1234", "tablet", "Tab") }
        signIn("")
        see("Type your PIN.")
        signIn("9999")
        see("That PIN is not right.")
        signIn("1234")
        see("Effective minutes")
    }

    @Test
    fun syncSendsHealthConnectAndTheLoggedWorkout() {
        val noon = inChallenge()
        shadowOf(rule.activity.application).grantPermissions(*HealthReader.foregroundPermissions.toTypedArray())
        HealthConnectStandIn.records += listOf(steps(noon, 6000), calories(noon, 250.0))
        signIn("1234")
        // The letter O in "4O" makes the minutes invalid.
        find("Minutes").performTextInput("4O")
        find("Log workout").performClick()
        see("Minutes must be a whole number")
        find("Minutes").performTextReplacement("40")
        find("Active calories (optional)").performTextInput("120")
        find("Log workout").performClick()
        find("Sync now").performClick()
        see("6000")
        see("130 / 120 kcal")
        assertEquals(2, rule.onAllNodesWithText("40").fetchSemanticsNodes().size)
        assertEquals(0, LocalWorkoutStore(rule.activity).pending().size)
    }

    @Test
    fun connectAsksForHealthConnectsPermissions() {
        signIn("1234")
        find("Connect").performClick()
        val request = shadowOf(rule.activity).lastRequestedPermission
        shadowOf(rule.activity.application).grantPermissions(*request.requestedPermissions)
        // IntArray(4) is all zeros, which is PackageManager.PERMISSION_GRANTED, so every requested
        // permission comes back granted.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(4))
        see("Connected, also in the background")
    }

    @Test
    fun signOutEndsTheSessionAndShowsTheRoster() {
        signIn("1234")
        val signOut = find("Sign out")
        // The token is read before signing out, so the test can check afterwards that the server
        // refuses it.
        val token = TokenStore(rule.activity).token()!!
        signOut.performClick()
        see("Ana (claimed)")
        assertThrows(MomentumApiException::class.java) { runBlocking { MomentumApi().summary(token) } }
    }
}
