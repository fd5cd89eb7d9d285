package com.solridor.momentum8

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The app's start in its host with the stubs (README); the plain test command skips it.
@RunWith(RobolectricTestRunner::class)
class MomentumStart {
    private val server = startServer("Ana", "Ben", "Cleo")

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitUntil(5000) { rule.onAllNodesWithText("Cleo").fetchSemanticsNodes().any() }
        println(rule.onRoot().printToString())
        server.stop()
    }
}
