package com.sellanor.app.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class SessionStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("sellanor", Context.MODE_PRIVATE)

    /**
     * Writes use apply(), so they persist asynchronously; assigning null removes the key.
     */
    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    var email: String?
        get() = prefs.getString(KEY_EMAIL, null)
        set(value) = prefs.edit().putString(KEY_EMAIL, value).apply()

    var wgConfig: String?
        get() = prefs.getString(KEY_CONFIG, null)
        set(value) = prefs.edit().putString(KEY_CONFIG, value).apply()

    /**
     * Returns a stable per-install id; a missing or blank stored value is replaced by a new random
     * UUID.
     */
    fun deviceId(): String {
        val existing = prefs.getString(KEY_DEVICE_ID, null)
        if (!existing.isNullOrBlank()) return existing
        val created = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, created).apply()
        return created
    }

    /**
     * Wipes everything except the device id, so a later login reuses the same id.
     */
    fun clear() {
        val device = prefs.getString(KEY_DEVICE_ID, null)
        prefs.edit().clear().apply()
        if (device != null) {
            prefs.edit().putString(KEY_DEVICE_ID, device).apply()
        }
    }

    /**
     * A blank token counts as logged out.
     */
    val isLoggedIn: Boolean
        get() = !token.isNullOrBlank()

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_EMAIL = "email"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_CONFIG = "wg_config"
    }
}
