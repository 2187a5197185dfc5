/*
 * Stand-in for the device's WireGuard tunnel: GoBackend loads an Android-only native library and needs
 * the device's tun interface, so under Robolectric this shadow replaces its constructor, getState and
 * setState. Like the device's one tun interface, it holds one current tunnel with its config, refuses UP
 * without a config as the real backend does, and calls the tunnel's onStateChange. The rest of the
 * WireGuard library (Config, Interface, Peer, keys) stays the real one.
 */
package stubs

import android.content.Context
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
    @Implementation
    protected fun __constructor__(context: Context) {}

    @Implementation
    protected fun getState(tunnel: Tunnel): Tunnel.State =
        if (tunnel === current) Tunnel.State.UP else Tunnel.State.DOWN

    /**
     * Unlike GoBackend, this stub does no VPN permission check. It never sends a DOWN to a
     * replaced tunnel, and it calls onStateChange even for a tunnel that was never up.
     */
    @Implementation
    protected fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val target = if (state != Tunnel.State.TOGGLE) state
        else if (getState(tunnel) == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
        if (target == Tunnel.State.UP) {
            if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            current = tunnel
            currentConfig = config
        } else if (tunnel === current) {
            current = null
            currentConfig = null
        }
        tunnel.onStateChange(target)
        return target
    }

    companion object {
        var current: Tunnel? = null
        var currentConfig: Config? = null
    }
}
