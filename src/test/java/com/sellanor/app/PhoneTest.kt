/*
 * Robolectric tests of the phone screens. They cover sign-in by email code, the account screen's
 * subscription texts, turning the VPN on and off with its consent and error paths, the cabinet
 * link and sign-out. Tests set the subscription on the backend before calling main(), which starts
 * MainActivity and waits for its progress bar to hide, so the texts checked are the loaded
 * profile. A fresh main() is started after each backend change.
 */
package com.sellanor.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.sellanor.app.data.ApiClient
import com.sellanor.app.databinding.ActivityLoginBinding
import com.sellanor.app.ui.LoginActivity
import com.sellanor.app.ui.MainActivity
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class PhoneTest : AppTestBase() {
    /**
     * Decimal gigabytes, matching StubBackend's size(), which divides by 1e9.
     */
    private val gb = 1_000_000_000L

    private fun login(): LoginActivity = start(LoginActivity::class.java)

    private fun LoginActivity.press() = findBinding().primaryButton.performClick()

    /**
     * The binding is rebuilt from the content view's first child, so it wraps the very views the
     * activity shows.
     */
    private fun LoginActivity.findBinding() =
        ActivityLoginBinding.bind(requireViewById<ViewGroup>(android.R.id.content).getChildAt(0))

    private fun main(): MainActivity = start(MainActivity::class.java).also { m ->
        waitUntil { m.binding.progress.visibility == View.GONE }
    }

    private fun MainActivity.toggle() = binding.toggleButton.performClick()

    @Test
    fun signInWithEmailCode() {
        val screen = login()
        val ui = screen.findBinding()
        val email = "new${System.nanoTime()}@test.io"
        ui.emailInput.setText(email)
        screen.press()
        // The code field appears only after the request answered. The screen fills it with the
        // returned code and repeats the code in the hint, which the next lines check.
        waitUntil { ui.codeInput.visibility == View.VISIBLE }
        assertEquals(screen.getString(R.string.verify), ui.primaryButton.text)
        val code = ui.codeInput.text.toString()
        assertTrue(ui.hintText.text.contains(code))

        screen.press()
        waitUntil { session.isLoggedIn }
        assertEquals(email, session.email)
        assertEquals(MainActivity::class.java.name, startedActivity())

        login()
        assertEquals("a stored token skips the form", MainActivity::class.java.name, startedActivity())
    }

    @Test
    fun signInRejectsBadAddressAndCodes() {
        val screen = login()
        val ui = screen.findBinding()
        assertEquals(View.VISIBLE, ui.emailInput.visibility)
        // These errors are checked without waitUntil, so the screen must set them synchronously on
        // the click.
        ui.emailInput.setText("abc")
        screen.press()
        assertEquals("Введите корректный email", ui.errorText.text)
        assertEquals(View.GONE, ui.codeInput.visibility)

        ui.emailInput.setText("x${System.nanoTime()}@test.io")
        screen.press()
        waitUntil { ui.codeInput.visibility == View.VISIBLE }
        ui.codeInput.setText("12")
        screen.press()
        assertEquals("Введите код", ui.errorText.text)
        // Unlike the short code, "0000" reaches the backend, so the test waits for the button to
        // be re-enabled before reading the backend's 422 message.
        ui.codeInput.setText("0000")
        screen.press()
        waitUntil { ui.primaryButton.isEnabled }
        assertEquals("Неверный или устаревший код", ui.errorText.text)
        assertFalse(session.isLoggedIn)
    }

    @Test
    fun accountScreenShowsSubscription() {
        start(MainActivity::class.java)
        assertEquals("without a token", LoginActivity::class.java.name, startedActivity())

        val email = signIn()
        // Worked example: 10 days plus 1 hour gives about 867,600 remaining seconds, shown as "10
        // дней", so the extra hour is dropped. 30 GB used of 100 GB gives usage_percent 30.0 and
        // bar progress 30.
        backend.activate(email, Instant.now() + Duration.ofDays(10) + Duration.ofHours(1), 100 * gb, 30 * gb)
        val b = main().binding
        assertEquals(email, b.emailText.text)
        assertEquals("Подписка активна · Стандарт", b.subStatusText.text)
        assertTrue(b.expiresText.text.matches(Regex("Действует до: \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d")))
        assertEquals("Осталось: 10 дней", b.remainingText.text)
        assertEquals("Скорость: 100 Мбит/с", b.speedText.text)
        assertEquals("Трафик: 30.0 ГБ из 100.0 ГБ", b.trafficText.text)
        assertEquals(View.VISIBLE, b.trafficBar.visibility)
        assertEquals(30, b.trafficBar.progress)
    }

    @Test
    fun profileStatesAndRules() {
        // No issued token matches "unknown", so the backend answers 401, and the screen clears the
        // session and opens sign-in.
        session.token = "unknown"
        start(MainActivity::class.java)
        waitUntil { !session.isLoggedIn }
        assertEquals(LoginActivity::class.java.name, startedActivity())

        val email = signIn()
        val screen = main()
        val b = screen.binding
        // A new user has no endsAt, so the backend status is "waiting" and the profile carries
        // only the activation message.
        assertEquals("Ожидает активации", b.subStatusText.text)
        assertEquals("Доступ откроет администратор после оплаты.", b.expiresText.text)

        // Used equals the limit (10 GB), so the backend reports "exhausted".
        backend.activate(email, Instant.now() + Duration.ofDays(3), 10 * gb, 10 * gb)
        assertEquals("Трафик закончился", main().binding.subStatusText.text)

        // Builds a MeResponse directly, so bindAccountInfo is checked without the backend, varying
        // only seconds, percent and limit.
        fun me(seconds: Long?, percent: Double? = 10.0, limit: String? = "10 ГБ") = ApiClient.MeResponse(
            email, true, false, null, null, null, seconds, null, null, "1 ГБ", limit, percent, "active",
        )
        screen.bindAccountInfo(me(null, 93.7))
        assertEquals(screen.getColor(android.R.color.holo_red_light), b.trafficBar.progressTintList!!.defaultColor)
        screen.bindAccountInfo(me(null, limit = null))
        assertEquals(View.GONE, b.trafficBar.visibility)
        assertEquals("Трафик: 1 ГБ (безлимит)", b.trafficText.text)
        // 90 s (1.5 minutes) shows 2 and 41,400 s (11.5 hours) shows 12, so half units round up.
        // 21 and 5 take different Russian plural forms, and 0 s shows "истекла".
        for ((seconds, text) in listOf(
            90L to "2 минуты", 41_400L to "12 часов", 21 * 86_400L to "21 день", 5 * 86_400L to "5 дней", 0L to "истекла",
        )) {
            screen.bindAccountInfo(me(seconds))
            assertEquals("Осталось: $text", b.remainingText.text)
        }
    }

    @Test
    fun vpnOnAndOff() {
        val email = signIn()
        val unpaid = main()
        unpaid.toggle()
        assertEquals(unpaid.getString(R.string.no_subscription), unpaid.binding.messageText.text)
        assertFalse(app.vpn.isUp())

        backend.activate(email, Instant.now() + Duration.ofDays(30))
        val screen = main()
        val b = screen.binding
        screen.toggle()
        // After consent the app fetches a config and stores it in the session, whose "[Peer]"
        // section is checked below.
        answerConsent(screen, Activity.RESULT_OK)
        waitUntil { b.statusText.text == screen.getString(R.string.status_connected) }
        assertTrue(app.vpn.isUp())
        assertEquals(screen.getString(R.string.vpn_off), b.toggleButton.text)
        assertTrue(session.wgConfig!!.contains("[Peer]"))

        screen.toggle()
        waitUntil { b.statusText.text == screen.getString(R.string.status_disconnected) }
        assertFalse(app.vpn.isUp())
    }

    @Test
    fun vpnErrors() {
        val email = signIn()
        backend.activate(email, Instant.now() + Duration.ofDays(30), 10 * gb)
        val screen = main()
        val b = screen.binding
        screen.toggle()
        answerConsent(screen, Activity.RESULT_CANCELED)
        waitUntil { b.messageText.text == "Нужно разрешение VPN в системе" }
        assertFalse(app.vpn.isUp())

        // With a null prepare result VpnService.prepare reports consent as given, so the later
        // toggles open no consent screen.
        ShadowVpnService.setPrepareResult(null)
        // The backend keeps the device id of the last vpn/config call. The app then sends a
        // different id, so the backend answers with device_replaced and its message.
        app.getSharedPreferences("sellanor", 0).edit().putString("device_id", "another-phone").commit()
        screen.toggle()
        waitUntil { app.vpn.isUp() && b.progress.visibility == View.GONE }
        assertEquals("VPN перенесён на это устройство, на прежнем он отключится.", b.messageText.text)
        screen.toggle()
        waitUntil { !app.vpn.isUp() }

        // Used equals the limit, so vpn/config answers 403 traffic_exhausted and the tunnel stays
        // down.
        backend.activate(email, Instant.now() + Duration.ofDays(30), 10 * gb, 10 * gb)
        screen.toggle()
        waitUntil { b.messageText.text == "Трафик закончился. Продлите в личном кабинете." }
        assertFalse(app.vpn.isUp())

        // turnOn is called directly with an address that is not an IP, so parsing fails, and the
        // message keeps its fixed prefix.
        val error = runCatching { app.vpn.turnOn("[Interface]\nAddress = nowhere\n") }.exceptionOrNull()
        assertTrue(error!!.message!!.startsWith("Некорректный конфиг VPN: "))
    }

    @Test
    fun cabinetOpensSite() {
        signIn()
        main().binding.cabinetLink.performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(backend.base.removeSuffix("/api/v1/") + "/cabinet", intent.dataString)
    }

    @Test
    fun signOut() {
        paidUser()
        val deviceId = session.deviceId()
        val screen = main()
        screen.toggle()
        answerConsent(screen, Activity.RESULT_OK)
        waitUntil { app.vpn.isUp() }

        screen.binding.logoutButton.performClick()
        waitUntil { screen.isFinishing }
        assertFalse(app.vpn.isUp())
        assertNull(session.token)
        assertEquals(deviceId, session.deviceId())
        assertEquals(LoginActivity::class.java.name, startedActivity())
    }
}
