/*
 * Runs the app's single screen: with no saved member name it shows the roster and a PIN form, and
 * once login returns a session it shows today's figures, Health Connect status, a workout form and
 * sign-out. Network, sync and permission calls go through one launcher that clears the banner
 * message and replaces it with any exception's text. The member name from TokenStore decides which
 * view appears, so saving or clearing the session switches the screen on the next recomposition.
 * Workouts are stored locally, and the Today panel shows the dashboard that a summary call or the
 * sync engine returns.
 */
package com.solridor.momentum8

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.*
import com.solridor.momentum8.data.*
import com.solridor.momentum8.health.*
import com.solridor.momentum8.sync.HealthSyncEngine
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Colour palette used by the theme and by the Section and Figure panels.
 */
private val AppBackground = Color(0xff07110e)
private val Panel = Color(0xff10201b)
private val PanelRaised = Color(0xff172a23)
private val Lime = Color(0xffb8f45d)
private val Purple = Color(0xff7957c7)
private val TextPrimary = Color(0xfff4f8f5)
private val TextMuted = Color(0xffafc0b8)
private val Border = Color(0xff344a41)

/**
 * Hosts the Compose screen inside a dark Material theme built from the palette above.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(darkColorScheme(primary = Lime, onPrimary = AppBackground, onSurface = TextPrimary,
                onSurfaceVariant = TextMuted, outline = Border)) { MomentumScreen() }
        }
    }
}

/**
 * The token store, API client and coroutine scope are remembered, so they live as long as this
 * composable stays on screen.
 */
@Composable
private fun MomentumScreen() {
    val context = LocalContext.current
    val tokens = remember { TokenStore(context) }
    val api = remember { MomentumApi() }
    val scope = rememberCoroutineScope()
    var memberName by remember { mutableStateOf(tokens.memberName()) }
    var message by remember { mutableStateOf<String?>(null) }
    // Server and Health Connect calls run here, and a failure shows its message.
    val run = { block: suspend () -> Unit ->
        scope.launch {
            // Clearing first removes a stale error when a new action starts, and an exception with
            // no message shows its toString instead.
            message = null
            try { block() } catch (e: Exception) { message = e.message ?: "$e" }
        }
    }
    Column(Modifier.fillMaxSize().background(AppBackground).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Momentum 8", color = Lime, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        message?.let { Text(it, Modifier.background(PanelRaised).border(1.dp, Purple).padding(10.dp), TextPrimary) }
        // Copied to a local so the null check below smart-casts it.
        val name = memberName
        if (name == null) Section("Members") {
            // This state lives only while the sign-in branch is composed, so after signing out the
            // roster and PIN start empty again.
            var members by remember { mutableStateOf(emptyList<Member>()) }
            var picked by remember { mutableStateOf<Member?>(null) }
            var pin by remember { mutableStateOf("") }
            // Keyed on Unit, so the roster loads once each time the sign-in view enters
            // composition.
            LaunchedEffect(Unit) { run { members = api.roster().members } }
            members.forEach { member ->
                Row(Modifier.selectable(member == picked) { picked = member }) {
                    RadioButton(member == picked, null)
                    Text(member.name + if (member.claimed) " (claimed)" else "", Modifier.padding(top = 12.dp), TextPrimary)
                }
            }
            OutlinedTextField(pin, { pin = it }, label = { Text("PIN") }, visualTransformation = PasswordVisualTransformation())
            Button({
                val member = picked
                if (member == null) message = "Pick your name from the roster."
                else if (pin.isBlank()) message = "Type your PIN."
                else run {
                    val session = api.login(member.id, pin, tokens.deviceId(), Build.MODEL)
                    tokens.save(session)
                    // Setting the name swaps in the signed-in view; if login or save throws, the
                    // name stays null and the error is shown.
                    memberName = session.memberName
                }
            }) { Text("Sign in") }
        } else {
            val reader = remember { HealthReader(context) }
            var dashboard by remember { mutableStateOf<HealthDashboard?>(null) }
            var granted by remember { mutableStateOf<Pair<Boolean, Boolean>?>(null) }
            // Holds foreground and background access as a pair, where null means the check has not
            // returned yet.
            val readGranted = { run { granted = reader.hasForegroundPermission() to reader.hasBackgroundPermission() } }
            // The grants are read again whatever the dialog returns, so the status matches what
            // the phone now allows.
            val connect = rememberLauncherForActivityResult(HealthReader.getPermissionContract()) { readGranted() }
            LaunchedEffect(Unit) {
                readGranted()
                // With no saved token, error throws and run shows "Sign in again." as the message.
                run { dashboard = api.summary(tokens.token() ?: error("Sign in again.")) }
            }
            Text("Signed in as $name", color = TextMuted)
            Section("Today") {
                dashboard?.run {
                    Figure("Steps", "$steps")
                    Figure("Active calories", "${activeCalories.roundToInt()} kcal")
                    Figure("Normal / exercise", "${normalActiveCalories.roundToInt()} / ${exerciseActiveCalories.roundToInt()} kcal")
                    Figure("Tracked minutes", "$trackedMinutes")
                    Figure("Effective minutes", "$effectiveMinutes")
                    Figure("Exercise points", "$exercisePoints")
                    syncedAt?.let { Figure("Synced at", it) }
                }
                // A sync replaces the dashboard with the one the engine returns, so the figures
                // update without another summary call.
                Button({ run { dashboard = HealthSyncEngine(context).sync() } }) { Text("Sync now") }
            }
            Section("Health Connect") {
                val available = HealthReader.available(context)
                // Until the first check returns, access counts as not granted and the text reads
                // Not connected.
                val (foreground, background) = granted ?: (false to false)
                Text(if (!available) "Not on this phone" else if (!foreground) "Not connected"
                    else if (background) "Connected, also in the background" else "Connected", color = TextPrimary)
                // Comparing with false hides the Connect button while granted is still null and
                // shows it only once the check reports no foreground access.
                if (available && granted?.first == false) {
                    Button({ connect.launch(reader.requestablePermissions()) }) { Text("Connect") }
                }
            }
            Section("Log a workout") {
                var type by remember { mutableStateOf("") }
                var minutes by remember { mutableStateOf("") }
                var calories by remember { mutableStateOf("") }
                OutlinedTextField(type, { type = it }, label = { Text("Type") })
                OutlinedTextField(minutes, { minutes = it }, label = { Text("Minutes") })
                OutlinedTextField(calories, { calories = it }, label = { Text("Active calories (optional)") })
                Button({
                    // For example, "0" or "2.5" gives null here, so only positive whole minutes
                    // pass.
                    val count = minutes.toIntOrNull()?.takeIf { it > 0 }
                    val kcal = calories.toDoubleOrNull()
                    // The && binds first, so a blank calories field is accepted as no value while
                    // text such as "abc" is rejected.
                    if (count == null || calories.isNotBlank() && kcal == null) {
                        message = "Minutes must be a whole number, calories a number."
                    } else {
                        // A blank type is saved as "workout", and the fields clear only after the
                        // store call returns.
                        LocalWorkoutStore(context).add(type.ifBlank { "workout" }, count, kcal)
                        type = ""; minutes = ""; calories = ""
                        message = "Workout saved: the next sync sends it."
                    }
                }) { Text("Log workout") }
            }
            Button({
                run {
                    // The finally clears the local session even when the server logout throws, and
                    // that exception still reaches run and is shown.
                    try { api.logout(tokens.token()!!) } finally {
                        tokens.clear()
                        memberName = null
                    }
                }
            }) { Text("Sign out") }
        }
    }
}

/**
 * Rounded, bordered panel with a bold title above its content.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxWidth().background(Panel, RoundedCornerShape(12.dp)).border(1.dp, Border, RoundedCornerShape(12.dp))
        .padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text(title, color = Lime, fontWeight = FontWeight.Bold)
    content()
}

/**
 * The label takes the remaining width, which pushes the value to the right edge.
 */
@Composable
private fun Figure(label: String, value: String) = Row {
    Text(label, Modifier.weight(1f), TextMuted)
    Text(value, color = TextPrimary)
}
