/*
 * Runs one WireGuard tunnel from a single screen. It loads a server list from the API and lets the
 * user pick a node. It registers a device public key for that node, then builds a WireGuard config
 * from the stored device values and starts the tunnel through GoBackend. A connect goes through
 * onToggle, then ensureProvisioned on a worker thread, then VpnService.prepare on the UI thread,
 * then either the consent launcher or bringUp, then buildConfig and backend.setState. Network and
 * backend calls run on plain threads, and their results return through runOnUiThread, where busy
 * and the server lists are read and changed.
 */
package com.sellanor.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.sellanor.app.data.ApiClient
import com.sellanor.app.data.SessionStore
import com.sellanor.app.databinding.ActivityVpnBinding
import com.sellanor.app.ui.LoginActivity
import com.sellanor.app.vpn.SellaNorService
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import org.json.JSONObject

class VpnActivity : AppCompatActivity() {

    private lateinit var binding: ActivityVpnBinding
    private lateinit var api: ApiClient
    private lateinit var prefs: SessionStore
    /**
     * Lazy, so GoBackend is created on first use, when applicationContext is available.
     */
    private val backend: Backend by lazy { GoBackend(applicationContext) }
    /**
     * Blocks a second toggle while a connect or disconnect is running; each path that ends that
     * work sets it back to false, including a refused VPN consent.
     */
    private var busy = false

    // Server ids and display names from the servers call
    private val serverCodes = ArrayList<String>()
    /**
     * Parallel to serverCodes, so the same index refers to the same server in both lists;
     * loadServers replaces both together.
     */
    private val serverNames = ArrayList<String>()

    /**
     * Every backend call gets this same Tunnel instance, so getState and setState all refer to one
     * tunnel.
     */
    private val tunnel = object : Tunnel {
        override fun getName() = "SellaNor"
        // The backend can call this off the UI thread, so render is posted; UP starts
        // SellaNorService, DOWN stops it and TOGGLE leaves it alone.
        override fun onStateChange(newState: Tunnel.State) {
            runOnUiThread { render(newState) }
            when (newState) {
                Tunnel.State.UP -> SellaNorService.start(applicationContext)
                Tunnel.State.DOWN -> SellaNorService.stop(applicationContext)
                else -> {}
            }
        }
    }

    /**
     * Result of the system VPN consent dialog; on OK the connect goes on with whatever
     * currentNode() returns at that moment, otherwise the screen goes back to idle.
     */
    private val vpnPermLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            if (r.resultCode == Activity.RESULT_OK) bringUp(currentNode())
            else { busy = false; render(Tunnel.State.DOWN); toast("VPN permission denied") }
        }

    /**
     * The permission result is not acted on.
     */
    private val notifLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* ignore */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVpnBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = VpnApp.instance.session
        api = ApiClient(prefs)

        // With no token, the screen goes to login and returns before any listener is set.
        if (prefs.token == null) { gotoLogin(); return }

        binding.accountLine.text = "Signed in as " + (prefs.email ?: "user")

        // POST_NOTIFICATIONS became a runtime permission only in API 33, so it is requested only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        setupServerPicker()
        loadServers()

        binding.connectWrap.setOnClickListener { onToggle() }
        binding.logout.setOnClickListener {
            // setState can block, so the tunnel goes down on a worker thread and errors are
            // ignored; the session is cleared at once, without waiting for it.
            Thread { try { backend.setState(tunnel, Tunnel.State.DOWN, null) } catch (_: Exception) {} }.start()
            prefs.clear()
            gotoLogin()
        }
        // D-pad focus scale pop
        addFocusPop(binding.connectWrap)
        addFocusPop(binding.serverRow)
        addFocusPop(binding.logout)

        // Rendering from the backend's real state makes a tunnel that is already running show as
        // connected.
        render(currentState())
        binding.connectWrap.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // The tunnel may have changed state while the activity was in the background, so the state
        // is read again here.
        render(currentState())
        if (currentState() != Tunnel.State.UP) binding.connectWrap.requestFocus()
    }

    private fun addFocusPop(v: View) {
        // On focus the view grows by 6 percent over 120 ms and shrinks back when it loses focus,
        // for remote D-pad navigation.
        v.setOnFocusChangeListener { view, hasFocus ->
            val s = if (hasFocus) 1.06f else 1f
            view.animate().scaleX(s).scaleY(s).setDuration(120).start()
        }
    }

    // ---- servers ----
    private fun setupServerPicker() {
        binding.serverRow.setOnClickListener { showServerDialog() }
    }

    private fun showServerDialog() {
        if (serverNames.isEmpty()) { toast("No servers available yet"); return }
        val cur = currentNode()
        // Preselects the current node; an unknown code gives -1, which falls back to row 0, so
        // codes [a, b] and current "c" give index 0.
        val idx = serverCodes.indexOf(cur).let { if (it < 0) 0 else it }
        AlertDialog.Builder(this)
            .setTitle("Choose a server")
            .setSingleChoiceItems(serverNames.toTypedArray(), idx) { dialog, which ->
                if (which in serverCodes.indices) {
                    prefs.selectedNode = serverCodes[which]
                    binding.serverValue.text = serverNames[which]
                }
                dialog.dismiss()
            }
            .show()
    }

    private fun loadServers() {
        Thread {
            try {
                val data = api.get("servers").body.getJSONArray("servers")
                val codes = ArrayList<String>()
                val names = ArrayList<String>()
                // A missing "servers" array or "id" field throws, and the catch below shows
                // "Default".
                for (i in 0 until data.length()) {
                    val s = data.getJSONObject(i)
                    codes.add(s.getString("id"))
                    // A server without a name is shown by its id.
                    names.add(s.optString("name", s.getString("id")))
                }
                // Both lists are swapped on the UI thread, so showServerDialog never sees one list
                // filled and the other not.
                runOnUiThread {
                    serverCodes.clear(); serverCodes.addAll(codes)
                    serverNames.clear(); serverNames.addAll(names)
                    val cur = prefs.selectedNode
                    // Keeps the saved node if the server still offers it, else takes the first;
                    // saved "x" with codes [a, b] gives index 0 and saves "a".
                    val idx = codes.indexOf(cur).let { if (it < 0) 0 else it }
                    if (codes.isNotEmpty()) {
                        prefs.selectedNode = codes[idx]
                        binding.serverValue.text = names[idx]
                    } else {
                        binding.serverValue.text = "Default"
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    binding.serverValue.text = "Default"
                    toast("Couldn't load servers: " + e.message)
                }
            }
        }.start()
    }

    /**
     * The saved node comes first, then the first loaded server, then the fixed "pl-1".
     */
    private fun currentNode(): String = prefs.selectedNode ?: serverCodes.firstOrNull() ?: "pl-1"

    // ---- connect ----
    private fun currentState(): Tunnel.State =
        try { backend.getState(tunnel) } catch (_: Exception) { Tunnel.State.DOWN }

    private fun onToggle() {
        if (busy) return
        // Only UP leads to a disconnect; both DOWN and TOGGLE lead to a connect attempt.
        if (currentState() == Tunnel.State.UP) {
            busy = true
            binding.stateText.text = "Disconnecting…"
            binding.connectLabel.text = "Disconnecting…"
            Thread {
                try { backend.setState(tunnel, Tunnel.State.DOWN, null) } catch (_: Exception) {}
                runOnUiThread { busy = false; render(Tunnel.State.DOWN) }
            }.start()
        } else {
            busy = true
            binding.stateText.text = "Connecting…"
            binding.connectLabel.text = "Connecting…"
            // TOGGLE only disables the server row, so the "Connecting…" text set above stays.
            render(Tunnel.State.TOGGLE)
            // The node is read on the UI thread before the worker starts.
            val node = currentNode()
            Thread {
                val ok = ensureProvisioned(node)
                runOnUiThread {
                    if (!ok) { busy = false; render(Tunnel.State.DOWN); return@runOnUiThread }
                    // prepare returns null when consent is already granted; otherwise it returns
                    // the system dialog intent.
                    val prep = VpnService.prepare(this)
                    if (prep != null) vpnPermLauncher.launch(prep) else bringUp(node)
                }
            }.start()
        }
    }

    private fun ensureProvisioned(node: String): Boolean {
        return try {
            // Reuses the private key saved for this node; a stored key that fails to parse, or no
            // stored key, gives a new KeyPair.
            val privStored = prefs.devPriv(node)
            val keyPair = privStored?.let {
                try { KeyPair(Key.fromBase64(it)) } catch (_: Exception) { KeyPair() }
            } ?: KeyPair()

            val payload = JSONObject()
                .put("name", Build.MODEL ?: "android")
                .put("node", node)
                .put("publicKey", keyPair.publicKey.toBase64())
            // Only the public key is sent; the private key is saved locally below.
            val r = api.post("devices", payload, prefs.token)

            // An auth failure clears the session and sends the user to login.
            if (r.status == 401 || r.status == 403) {
                runOnUiThread { toast("Session expired, please sign in"); prefs.clear(); gotoLogin() }
                return false
            }
            // A 409 counts as success only when a device is already saved for this node, and the
            // saved config is kept; a 409 without one falls to the error branch.
            if (r.status == 409 && prefs.hasDevice(node)) { /* already provisioned for this node */ }
            else if (r.status !in 200..299) {
                runOnUiThread { toast(r.body.optString("error", "Provisioning failed")) }
                return false
            } else {
                val d = r.body.getJSONObject("device")
                prefs.saveDevice(
                    node,
                    keyPair.privateKey.toBase64(),
                    d.getString("address"),
                    d.optString("dns", "1.1.1.1"),
                    d.getString("serverPublicKey"),
                    d.getString("endpoint")
                )
            }
            true
        } catch (e: Exception) {
            runOnUiThread { toast("Setup error: " + e.message) }
            false
        }
    }

    /**
     * Built only from values that ensureProvisioned saved; missing or malformed values throw, and
     * bringUp catches that.
     */
    private fun buildConfig(node: String): Config {
        val iface = Interface.Builder()
            .parsePrivateKey(prefs.devPriv(node))
            .addAddress(InetNetwork.parse(prefs.devAddr(node)))
            .addDnsServer(InetAddress.getByName(prefs.devDns(node)))
            .build()
        val peer = Peer.Builder()
            .parsePublicKey(prefs.devSrvPub(node))
            .parseEndpoint(prefs.devEndpoint(node))
            .addAllowedIp(InetNetwork.parse("0.0.0.0/0"))
            .addAllowedIp(InetNetwork.parse("::/0"))
            .setPersistentKeepalive(25)
            .build()
        return Config.Builder().setInterface(iface).addPeer(peer).build()
    }

    private fun bringUp(node: String) {
        Thread {
            try {
                val cfg = buildConfig(node)
                // setState can block, which is why bringUp runs on its own thread.
                backend.setState(tunnel, Tunnel.State.UP, cfg)
                SellaNorService.start(applicationContext)
                runOnUiThread { busy = false; render(Tunnel.State.UP) }
            } catch (e: Exception) {
                runOnUiThread { busy = false; render(Tunnel.State.DOWN); toast("Connect failed: " + e.message) }
            }
        }.start()
    }

    // ---- ui ----
    private fun render(state: Tunnel.State) {
        when (state) {
            // The server row is locked while connected, so the node cannot be changed under a
            // running tunnel.
            Tunnel.State.UP -> {
                binding.stateText.text = "Connected"
                binding.stateText.setTextColor(ContextCompat.getColor(this, R.color.accent))
                binding.connectWrap.setBackgroundResource(R.drawable.connect_circle_on)
                binding.connectLabel.text = "Disconnect"
                binding.connectLabel.setTextColor(ContextCompat.getColor(this, R.color.bg))
                binding.hintLine.text = "Press OK on your remote to disconnect"
                binding.serverRow.isEnabled = false
                binding.serverRow.alpha = 0.5f
                refreshIp(true)
            }
            Tunnel.State.DOWN -> {
                binding.stateText.text = "Disconnected"
                binding.stateText.setTextColor(ContextCompat.getColor(this, R.color.muted))
                binding.connectWrap.setBackgroundResource(R.drawable.connect_circle)
                binding.connectLabel.text = "Connect"
                binding.connectLabel.setTextColor(ContextCompat.getColor(this, R.color.accent))
                binding.hintLine.text = "Press OK on your remote to connect"
                binding.serverRow.isEnabled = true
                binding.serverRow.alpha = 1f
                refreshIp(false)
            }
            else -> { /* transitioning; keep current text */ binding.serverRow.isEnabled = false }
        }
    }

    private fun refreshIp(viaVpn: Boolean) {
        binding.ipLabel.text = if (viaVpn) "VPN IP" else "Your IP"
        binding.ipText.text = "Checking…"
        Thread {
            try {
                // After the tunnel comes up, waits 1.2 s before asking for the public IP.
                if (viaVpn) Thread.sleep(1200)
                // ipify answers with the address as plain text; there is an 8 s limit to connect
                // and to read, and any failure shows "unavailable".
                val conn = java.net.URL("https://api.ipify.org").openConnection()
                conn.connectTimeout = 8000; conn.readTimeout = 8000
                val ip = java.io.BufferedReader(java.io.InputStreamReader(conn.getInputStream()))
                    .use { it.readText() }.trim()
                runOnUiThread { binding.ipText.text = ip }
            } catch (e: Exception) {
                runOnUiThread { binding.ipText.text = "unavailable" }
            }
        }.start()
    }

    private fun gotoLogin() {
        // finish() takes this screen off the back stack, so Back from login does not come back
        // here.
        startActivity(Intent(this, LoginActivity::class.java)); finish()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
