/*
 * Persists login state, a config string, the selected node and per-node device data in one private
 * SharedPreferences file. Each property reads and writes its own key. Device fields are stored
 * under keys built from the node name and a field name, so data for several nodes can be kept side
 * by side. A device id is created on first request and survives clear(), which wipes everything
 * else.
 */
package com.sellanor.app.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class SessionStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("sellanor", Context.MODE_PRIVATE)

    /**
     * Writes use apply(), so a value set here is visible to the next read at once while the disk
     * write finishes in the background. Setting null removes the key.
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

    var selectedNode: String?
        get() = prefs.getString(KEY_NODE, null)
        set(value) = prefs.edit().putString(KEY_NODE, value).apply()

    /**
     * Keeps a node's device data, stored once the server has accepted the device's public key.
     */
    fun saveDevice(node: String, priv: String, address: String, dns: String, srvPub: String, endpoint: String) {
        prefs.edit()
            .putString(deviceKey(node, "priv"), priv)
            .putString(deviceKey(node, "addr"), address)
            .putString(deviceKey(node, "dns"), dns)
            .putString(deviceKey(node, "srv_pub"), srvPub)
            .putString(deviceKey(node, "endpoint"), endpoint)
            .apply()
    }

    /**
     * A node counts as having a device when its address is stored; the other device fields are not
     * checked.
     */
    fun hasDevice(node: String): Boolean = devAddr(node) != null

    fun devPriv(node: String): String? = prefs.getString(deviceKey(node, "priv"), null)

    fun devAddr(node: String): String? = prefs.getString(deviceKey(node, "addr"), null)

    fun devDns(node: String): String? = prefs.getString(deviceKey(node, "dns"), null)

    fun devSrvPub(node: String): String? = prefs.getString(deviceKey(node, "srv_pub"), null)

    fun devEndpoint(node: String): String? = prefs.getString(deviceKey(node, "endpoint"), null)

    /**
     * Example: node "de1" with field "addr" gives the key device_de1_addr.
     */
    private fun deviceKey(node: String, field: String) = "device_${node}_$field"

    fun deviceId(): String {
        val existing = prefs.getString(KEY_DEVICE_ID, null)
        // A blank stored id is treated as missing and replaced with a new random UUID.
        if (!existing.isNullOrBlank()) return existing
        val created = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, created).apply()
        return created
    }

    fun clear() {
        // clear() wipes every key, including the token, config and all device entries. So the
        // device id is read first and written back afterwards, which keeps it stable across
        // logouts.
        val device = prefs.getString(KEY_DEVICE_ID, null)
        prefs.edit().clear().apply()
        if (device != null) {
            prefs.edit().putString(KEY_DEVICE_ID, device).apply()
        }
    }

    val isLoggedIn: Boolean
        get() = !token.isNullOrBlank()

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_EMAIL = "email"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_CONFIG = "wg_config"
        private const val KEY_NODE = "selected_node"
    }
}
