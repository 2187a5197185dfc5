/*
 * Base of the Robolectric app tests. It gives each test the application, its session store and the
 * shared StubBackend. It also has helpers that sign in a fresh user through the real API client,
 * grant a paid subscription, start activities and poll for asynchronous results. The waiting
 * helpers drive the main looper themselves, so tests call them after any action whose work
 * finishes later.
 */
package com.sellanor.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.sellanor.app.data.ApiClient
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend

/**
 * Runs the app under Robolectric against the backend stand-in, which is started (and the API base pointed
 * at it) before the app first reads the base.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val backend = StubBackend.shared
    val app: VpnApp get() = VpnApp.instance
    val session get() = app.session

    @Before
    fun allowNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Background work runs on real threads; the main looper is idled until its result shows. */
    fun waitUntil(what: () -> Boolean) {
        // 1000 rounds with a 10 ms sleep each give about ten seconds before the test fails.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** A new user signed in through the app's own API client, as the sign-in screen does it. */
    fun signIn(): String = runBlocking {
        // nanoTime makes the address unique per call, so every test starts with a new user who has
        // no subscription.
        val email = "u${System.nanoTime()}@test.io"
        val api = ApiClient(session)
        // devCode!! throws NullPointerException if the backend returned no code.
        val auth = api.verifyOtp(email, api.requestOtp(email).devCode!!)
        session.token = auth.token
        session.email = auth.email
        email
    }

    /**
     * A 30-day subscription, with activate's defaults of no traffic limit and nothing used.
     */
    fun paidUser(): String = signIn().also { backend.activate(it, Instant.now() + Duration.ofDays(30)) }

    fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    fun startedActivity(): String? = shadowOf(app).nextStartedActivity?.component?.className

    /** Waits for the VPN consent screen the app asks for (plain starts are listed too, with -1), and answers it. */
    fun answerConsent(activity: Activity, resultCode: Int) {
        var consent: Intent? = null
        waitUntil {
            consent = shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 }?.intent
            consent != null
        }
        shadowOf(activity).receiveResult(consent, resultCode, null)
    }
}
