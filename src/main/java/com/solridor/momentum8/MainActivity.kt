package com.solridor.momentum8

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solridor.momentum8.data.HealthDashboard
import com.solridor.momentum8.data.Member
import com.solridor.momentum8.data.MomentumApi
import com.solridor.momentum8.data.TokenStore
import com.solridor.momentum8.health.HealthReader
import com.solridor.momentum8.health.LocalWorkoutStore
import com.solridor.momentum8.sync.HealthSyncEngine
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Colors are packed as ARGB, and the leading ff keeps each one fully opaque.
 */
private val AppBackground = Color(0xff07110e)
private val Panel = Color(0xff10201b)
private val PanelRaised = Color(0xff172a23)
private val Lime = Color(0xffb8f45d)
private val Purple = Color(0xff7957c7)
private val TextPrimary = Color(0xfff4f8f5)
private val TextMuted = Color(0xffafc0b8)
private val Border = Color(0xff344a41)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(darkColorScheme(primary = Lime, onPrimary = AppBackground, secondary = Purple,
                surface = Panel, onSurface = TextPrimary, onSurfaceVariant = TextMuted, outline = Border)) {
                MomentumScreen()
            }
        }
    }
}

@Composable
private fun MomentumScreen() {
    val context = LocalContext.current
    val tokens = remember { TokenStore(context) }
    val api = remember { MomentumApi() }
    val scope = rememberCoroutineScope()
    var memberName by remember { mutableStateOf(tokens.memberName()) }
    var message by remember { mutableStateOf<String?>(null) }
    // Server and Health Connect calls run here; a failure shows its message on the screen.
    val run = { block: suspend () -> Unit ->
        scope.launch {
            message = null
            try { block() } catch (e: Exception) { message = e.message ?: e.toString() }
        }
    }
    Column(
        Modifier.fillMaxSize().background(AppBackground).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Momentum 8", color = Lime, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        message?.let {
            Text(it, color = TextPrimary, modifier = Modifier.fillMaxWidth().background(PanelRaised)
                .border(1.dp, Purple).padding(10.dp))
        }
        val name = memberName
        if (name == null) {
            var members by remember { mutableStateOf(emptyList<Member>()) }
            var picked by remember { mutableStateOf<Member?>(null) }
            var pin by remember { mutableStateOf("") }
            LaunchedEffect(Unit) { run { members = api.roster().members } }
            Section("Sign in") {
                members.forEach { member ->
                    Row {
                        RadioButton(member == picked, onClick = { picked = member })
                        Text(member.name + if (member.claimed) " (claimed)" else "", color = TextPrimary,
                            modifier = Modifier.padding(top = 12.dp))
                    }
                }
                OutlinedTextField(pin, { pin = it }, label = { Text("PIN") },
                    visualTransformation = PasswordVisualTransformation())
                Button(onClick = {
                    val member = picked
                    when {
                        member == null -> message = "Pick your name from the roster."
                        pin.isBlank() -> message = "Type your PIN."
                        else -> run {
                            val session = api.login(member.id, pin, tokens.deviceId(), Build.MODEL)
                            tokens.save(session)
                            memberName = session.memberName
                        }
                    }
                }) { Text("Sign in") }
            }
        } else {
            val reader = remember { HealthReader(context) }
            val available = remember { HealthReader.available(context) }
            var dashboard by remember { mutableStateOf<HealthDashboard?>(null) }
            var permitted by remember { mutableStateOf(false) }
            var background by remember { mutableStateOf(false) }
            val readPermissions = { run { permitted = reader.hasForegroundPermission(); background = reader.hasBackgroundPermission() } }
            val connect = rememberLauncherForActivityResult(HealthReader.getPermissionContract()) { readPermissions() }
            LaunchedEffect(Unit) {
                readPermissions()
                run { dashboard = api.summary(tokens.token() ?: error("Sign in again.")) }
            }
            Text("Signed in as $name", color = TextMuted)
            Section("Today") {
                dashboard?.let { d ->
                    Figure("Steps", "${d.steps}")
                    Figure("Active calories", "${d.activeCalories.roundToInt()} kcal")
                    Figure("Normal / exercise", "${d.normalActiveCalories.roundToInt()} / ${d.exerciseActiveCalories.roundToInt()} kcal")
                    Figure("Tracked minutes", "${d.trackedMinutes}")
                    Figure("Effective minutes", "${d.effectiveMinutes}")
                    Figure("Exercise points", "${d.exercisePoints}")
                    d.syncedAt?.let { Figure("Synced at", it) }
                }
                Button(onClick = { run { dashboard = HealthSyncEngine(context).sync() } }) { Text("Sync now") }
            }
            Section("Health Connect") {
                Text(when {
                    !available -> "Health Connect is not available on this phone."
                    !permitted -> "Health Connect is not connected."
                    background -> "Connected, also in the background."
                    else -> "Connected while the app is open."
                }, color = TextPrimary)
                if (available && !permitted) {
                    Button(onClick = { connect.launch(reader.requestablePermissions()) }) { Text("Connect") }
                }
            }
            Section("Log a workout") {
                val store = remember { LocalWorkoutStore(context) }
                var type by remember { mutableStateOf("") }
                var minutes by remember { mutableStateOf("") }
                var calories by remember { mutableStateOf("") }
                OutlinedTextField(type, { type = it }, label = { Text("Type") })
                OutlinedTextField(minutes, { minutes = it }, label = { Text("Minutes") })
                OutlinedTextField(calories, { calories = it }, label = { Text("Active calories (optional)") })
                Button(onClick = {
                    val count = minutes.toIntOrNull()
                    when {
                        count == null || count <= 0 -> message = "Minutes must be a whole number above 0."
                        calories.isNotBlank() && calories.toDoubleOrNull() == null -> message = "Active calories must be a number."
                        else -> {
                            store.add(type.ifBlank { "workout" }, count, calories.toDoubleOrNull())
                            type = ""; minutes = ""; calories = ""
                            message = "Workout saved; it is sent with the next sync."
                        }
                    }
                }) { Text("Log workout") }
            }
            Button(onClick = {
                run {
                    try { tokens.token()?.let { api.logout(it) } } finally {
                        tokens.clear()
                        memberName = null
                    }
                }
            }) { Text("Sign out") }
        }
    }
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxWidth().background(Panel, RoundedCornerShape(12.dp))
        .border(1.dp, Border, RoundedCornerShape(12.dp)).padding(14.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
) {
    Text(title, color = Lime, fontWeight = FontWeight.Bold)
    content()
}

@Composable
private fun Figure(label: String, value: String) = Row(Modifier.fillMaxWidth()) {
    Text(label, color = TextMuted, modifier = Modifier.weight(1f))
    Text(value, color = TextPrimary)
}
