/*
 * Robolectric tests of the TV screen, VpnActivity. They cover its account line and server choice,
 * connecting and disconnecting through the shadowed WireGuard backend, sign-out and the error
 * paths. tv() starts the screen and waits until the server row shows a name, so the server list
 * has loaded. connect() clicks the connect control and answers the consent request unless consent
 * is null. The tunnel is checked through ShadowGoBackend's current tunnel and config and through
 * the service start and stop intents.
 */
package com.sellanor.app

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import com.sellanor.app.data.ApiClient
import com.sellanor.app.databinding.ActivityVpnBinding
import com.sellanor.app.ui.LoginActivity
import com.sellanor.app.vpn.SellaNorService
import com.wireguard.crypto.KeyPair
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.time.Duration
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowGoBackend

class TvTest : AppTestBase() {
    private fun tv(): VpnActivity = start(VpnActivity::class.java).also { screen ->
        waitUntil { screen.text(R.id.serverValue).isNotEmpty() }
    }

    /**
     * The binding is rebuilt from the content view's first child on every access.
     */
    private val VpnActivity.ui get() = ActivityVpnBinding.bind(requireViewById<ViewGroup>(android.R.id.content).getChildAt(0))

    private fun VpnActivity.text(id: Int): String = requireViewById<TextView>(id).text.toString()

    private fun VpnActivity.connect(consent: Int? = Activity.RESULT_OK) {
        ui.connectWrap.performClick()
        if (consent != null) answerConsent(this, consent)
    }

    @Test
    fun tvScreenShowsAccountAndServers() {
        start(VpnActivity::class.java)
        assertEquals("without a token", LoginActivity::class.java.name, startedActivity())

        val email = signIn()
        val screen = tv()
        assertEquals("Signed in as $email", screen.text(R.id.accountLine))
        // With nothing chosen yet, the first server the backend lists, pl-1, becomes the
        // selection.
        assertEquals("Poland", screen.text(R.id.serverValue))
        assertEquals("pl-1", session.selectedNode)
    }

    @Test
    fun chooseServer() {
        signIn()
        tv().ui.serverRow.performClick()
        // Item 1 is the second listed server, de-1. A fresh tv() then shows Germany, so the choice
        // is kept in the session.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("de-1", session.selectedNode)
        assertEquals("Germany", tv().text(R.id.serverValue))
    }

    @Test
    fun connectAndDisconnect() {
        val email = signIn()
        val screen = tv()
        screen.connect(consent = null)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Нет активной подписки" }
        waitUntil { screen.text(R.id.stateText) == "Disconnected" }

        backend.activate(email, Instant.now() + Duration.ofDays(30))
        screen.connect()
        waitUntil { screen.text(R.id.stateText) == "Connected" }
        val config = ShadowGoBackend.currentConfig!!
        // The running config uses the key and address that the session stored for pl-1, and the
        // peer endpoint is StubBackend's ENDPOINT.
        assertEquals(session.devPriv("pl-1"), config.`interface`.keyPair.privateKey.toBase64())
        assertEquals(session.devAddr("pl-1"), config.`interface`.addresses.single().toString())
        assertEquals("127.0.0.1:51820", config.peers.single().endpoint.get().toString())
        assertEquals(SellaNorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertFalse(screen.ui.serverRow.isEnabled)

        screen.connect(consent = null)
        waitUntil { screen.text(R.id.stateText) == "Disconnected" }
        assertNull(ShadowGoBackend.current)
        assertEquals(SellaNorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // The second connect meets a 409 for the stored key, and the tunnel comes up with the same
        // public key, so the stored device data are reused.
        screen.connect()
        waitUntil { screen.text(R.id.stateText) == "Connected" }
        assertEquals("a 409 for the stored device connects", config.`interface`.keyPair.publicKey,
            ShadowGoBackend.currentConfig!!.`interface`.keyPair.publicKey)
    }

    @Test
    fun signOutOnTv() {
        paidUser()
        val screen = tv()
        screen.connect()
        waitUntil { screen.text(R.id.stateText) == "Connected" }
        screen.ui.logout.performClick()
        assertNull(session.token)
        assertEquals(LoginActivity::class.java.name, startedActivity())
        waitUntil { ShadowGoBackend.current == null }
    }

    @Test
    fun tvErrors() {
        // "rejected" matches no issued token, so the backend answers 401, the token is cleared and
        // sign-in opens.
        session.token = "rejected"
        tv().connect(consent = null)
        waitUntil { session.token == null }
        assertEquals(LoginActivity::class.java.name, startedActivity())

        paidUser()
        val screen = tv()
        screen.connect(Activity.RESULT_CANCELED)
        waitUntil { ShadowToast.getTextOfLatestToast() == "VPN permission denied" }
        assertEquals("Disconnected", screen.text(R.id.stateText))
        // A null prepare result means no consent screen, so the next connect answers none.
        ShadowVpnService.setPrepareResult(null)
        screen.connect(consent = null)
        waitUntil { screen.text(R.id.stateText) == "Connected" }

        // The key is registered for de-1 first, and only its private key is stored, with no
        // address. The app's registration then gets a 409, and without stored device data it shows
        // the backend's error and stays disconnected.
        val stale = KeyPair()
        ApiClient(session).post("devices", JSONObject().put("node", "de-1").put("publicKey", stale.publicKey.toBase64()), session.token)
        app.getSharedPreferences("sellanor", 0).edit().putString("selected_node", "de-1")
            .putString("device_de-1_priv", stale.privateKey.toBase64()).commit()
        val unprovisioned = tv()
        unprovisioned.connect(consent = null)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Устройство уже зарегистрировано" }
        assertEquals("a 409 without stored data fails", "Disconnected", unprovisioned.text(R.id.stateText))

        // Routing the default proxy to a local address makes the server list load fail, so the
        // screen falls back to "Default" and shows a toast. The finally block restores the proxy
        // for later requests.
        val proxies = ProxySelector.getDefault()
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress("127.0.0.1", 9)))
        try {
            assertEquals("Default", tv().text(R.id.serverValue))
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Couldn't load servers"))
        } finally {
            ProxySelector.setDefault(proxies)
        }
    }
}
