/*
 * Keeps the signed-in token and member name together in one private preferences file, so save
 * writes both and clear removes both, while the device id outlives clear.
 */
package com.solridor.momentum8.data

import android.content.Context
import java.util.UUID

/**
 * The signed-in session and this device's id, kept in the app's private preferences.
 */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("momentum8-session", Context.MODE_PRIVATE)

    fun token(): String? = prefs.getString("token", null)

    fun memberName(): String? = prefs.getString("member_name", null)

    /**
     * The first call makes a random id and stores it, so every later call returns that same id,
     * even after a sign-out.
     */
    fun deviceId(): String = prefs.getString("device_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

    fun save(session: MobileSession) =
        prefs.edit().putString("token", session.token).putString("member_name", session.memberName).apply()

    fun clear() = prefs.edit().remove("token").remove("member_name").apply()
}
