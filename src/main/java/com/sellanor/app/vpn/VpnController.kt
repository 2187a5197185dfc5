/*
 * Brings one WireGuard tunnel, named by TUNNEL_NAME, up or down through a lazily created
 * GoBackend. turnOn normalizes the config text, parses it and blocks while the backend switches
 * state, and turnOff drops the tunnel without a config. An atomic operating flag lets only one
 * switch run at a time. lastKnownUp caches the latest state taken from backend callbacks, queries
 * and switches. The intent from prepareIntent must be resolved first so the VPN permission is
 * granted.
 */
package com.sellanor.app.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean

class VpnController(context: Context) {

    companion object {
        const val TUNNEL_NAME = "wgsecure"
        private const val TAG = "SellaNor"
    }

    private val appContext = context.applicationContext

    private val backend: GoBackend by lazy { GoBackend(appContext) }

    /**
     * The callback reads lastKnownUp, which is declared below; it only runs once the backend
     * switches state, after construction has finished.
     */
    private val tunnel = object : Tunnel {
        override fun getName(): String = TUNNEL_NAME

        override fun onStateChange(newState: Tunnel.State) {
            Log.i(TAG, "tunnel state -> $newState")
            lastKnownUp.set(newState == Tunnel.State.UP)
        }
    }

    private val lastKnownUp = AtomicBoolean(false)
    private val operating = AtomicBoolean(false)

    /**
     * Returns the consent intent to launch, or null when permission is already granted.
     */
    fun prepareIntent(): Intent? = VpnService.prepare(appContext)

    fun isOperating(): Boolean = operating.get()

    /**
     * Asks the backend and refreshes the cache; if the query throws, the cached value is returned
     * instead.
     */
    fun isUp(): Boolean {
        return try {
            val state = backend.getState(tunnel)
            val up = state == Tunnel.State.UP
            lastKnownUp.set(up)
            up
        } catch (e: Exception) {
            Log.w(TAG, "isUp failed", e)
            lastKnownUp.get()
        }
    }

    /**
     * Включает VPN. Блокирует вызывающий поток до завершения.
     * Бросает понятный Exception с сообщением для UI.
     */
    fun turnOn(configText: String) {
        // A second switch started while one is running throws here, whereas turnOff returns
        // silently in the same case.
        if (!operating.compareAndSet(false, true)) {
            throw IllegalStateException("VPN уже переключается, подождите…")
        }
        try {
            val normalized = normalizeConfig(configText)
            Log.i(TAG, "Turning on, config length=${normalized.length}")

            // Parsing happens before the state check, so a bad config fails even when the tunnel
            // is already up.
            val config = Config.parse(
                normalized.byteInputStream(StandardCharsets.UTF_8).bufferedReader()
            )

            // Если уже в нужном состоянии — не трогаем туннель
            if (backend.getState(tunnel) == Tunnel.State.UP) {
                Log.i(TAG, "Already UP, skip re-setState")
                lastKnownUp.set(true)
                return
            }

            // When the tunnel was already UP, the early return above means a new config is not
            // applied.
            backend.setState(tunnel, Tunnel.State.UP, config)

            // The state is read again instead of assuming setState succeeded.
            val state = backend.getState(tunnel)
            Log.i(TAG, "setState done, state=$state")
            lastKnownUp.set(state == Tunnel.State.UP)
            if (state != Tunnel.State.UP) {
                throw IllegalStateException("Туннель не поднялся (state=$state)")
            }
        } catch (e: BadConfigException) {
            Log.e(TAG, "Bad config", e)
            throw IllegalArgumentException("Некорректный конфиг VPN: ${e.reason ?: e.message}", e)
        } catch (e: BackendException) {
            Log.e(TAG, "Backend error ${e.reason}", e)
            throw IllegalStateException("Ошибка WireGuard: ${e.reason?.name ?: e.message ?: "unknown"}", e)
        } catch (e: IllegalStateException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "turnOn failed", e)
            throw IllegalStateException(e.message ?: e.javaClass.simpleName, e)
        } finally {
            // Runs on every path, including the early return, so the flag never stays set.
            operating.set(false)
        }
    }

    fun turnOff() {
        // If a switch is in progress, this call does nothing.
        if (!operating.compareAndSet(false, true)) return
        try {
            backend.setState(tunnel, Tunnel.State.DOWN, null)
            lastKnownUp.set(false)
        } catch (e: Exception) {
            Log.e(TAG, "turnOff failed", e)
            throw IllegalStateException(e.message ?: e.javaClass.simpleName, e)
        } finally {
            operating.set(false)
        }
    }

    private fun normalizeConfig(raw: String): String {
        // CRLF and lone CR both become LF before splitting, so every line ending gives one line.
        val lines = raw.replace("\r\n", "\n").replace("\r", "\n")
            .lines()
            .map { it.trimEnd() }

        val out = StringBuilder()
        for (line in lines) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue
            when {
                trimmed.startsWith("AllowedIPs", ignoreCase = true) -> {
                    val value = trimmed.substringAfter("=").trim().replace(" ", "")
                    out.appendLine("AllowedIPs = $value")
                }
                // This matches any key whose name starts with DNS, in any letter case.
                trimmed.startsWith("DNS", ignoreCase = true) -> {
                    val value = trimmed.substringAfter("=").trim().replace(" ", "")
                    out.appendLine("DNS = $value")
                }
                else -> out.appendLine(line)
            }
        }
        return out.toString()
    }
}
