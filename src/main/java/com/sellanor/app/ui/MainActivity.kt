/*
 * Main screen for a signed-in user: it loads the account profile from the API, shows subscription
 * and traffic details, and switches the VPN tunnel on and off through the shared controller. Work
 * runs in lifecycleScope. profileJob holds profile loads and actionJob holds toggle and logout
 * flows, and each new launch of either kind cancels the previous one. Switching on goes from
 * onToggle, through an optional notification-permission request, to startVpnFlow. If the system
 * still needs VPN consent, startVpnFlow hands off to the vpnPermission callback, which calls
 * turnOnAfterPermission. The busy flag, set through setBusy, blocks toggling, logout and profile
 * refresh on resume, and it works with refreshUiStateAsync to decide whether the toggle button is
 * enabled.
 */
package com.sellanor.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.sellanor.app.BuildConfig
import com.sellanor.app.R
import com.sellanor.app.VpnApp
import com.sellanor.app.data.ApiClient
import com.sellanor.app.data.ApiException
import com.sellanor.app.data.SessionStore
import com.sellanor.app.databinding.ActivityMainBinding
import com.sellanor.app.vpn.VpnController
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    /**
     * Assigned only after the login check in onCreate, so isActiveUi tests whether it is
     * initialized before any callback touches views.
     */
    internal lateinit var binding: ActivityMainBinding
    internal val session: SessionStore by lazy { VpnApp.instance.session }
    internal val api by lazy { ApiClient(session) }
    /**
     * Read from the application object on each access instead of being cached in the activity.
     */
    internal val vpn: VpnController
        get() = VpnApp.instance.vpn

    /**
     * Stays false until a profile load succeeds, so the toggle stays disabled and onToggle refuses
     * to act until then.
     */
    internal var hasSubscription = false
    private var busy = false
    /**
     * Set only just before the consent screen is launched, so the consent callback turns the
     * tunnel on only for a request this activity made.
     */
    private var pendingToggleOn = false
    /**
     * onCreate already starts a profile load with a spinner, and onResume follows it. Skipping
     * that first resume keeps refreshProfile from cancelling the spinner load straight away.
     */
    private var skipNextProfileResume = false

    private var profileJob: Job? = null
    private var actionJob: Job? = null

    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res: ActivityResult ->
        if (res.resultCode == RESULT_OK && pendingToggleOn) {
            pendingToggleOn = false
            turnOnAfterPermission()
        } else {
            // Covers refusal, and also a result that arrives when no request is pending. Busy was
            // left on while the consent screen was shown, so it is cleared here.
            pendingToggleOn = false
            setBusy(false)
            binding.messageText.text = "Нужно разрешение VPN в системе"
            refreshUiStateAsync()
        }
    }

    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // Runs whatever the user answered, so a denied notification permission does not block
        // connecting.
        startVpnFlow()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A logged-out user is sent to login before the layout is inflated, which leaves binding
        // uninitialized.
        if (!session.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.emailText.text = session.email.orEmpty()
        binding.toggleButton.setOnClickListener { onToggle() }
        binding.cabinetLink.setOnClickListener { openCabinet() }
        binding.logoutButton.setOnClickListener {
            if (busy) return@setOnClickListener
            actionJob?.cancel()
            actionJob = lifecycleScope.launch {
                setBusy(true)
                // Any failure while stopping the tunnel is swallowed, so logout still clears the
                // session and leaves the screen.
                withContext(Dispatchers.IO) {
                    try {
                        if (vpn.isUp()) vpn.turnOff()
                    } catch (_: Exception) { }
                }
                session.clear()
                setBusy(false)
                startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                finish()
            }
        }

        showEmptyAccountState()
        binding.messageText.text = ""
        // Consumed by the onResume that follows this onCreate.
        skipNextProfileResume = true
        refreshProfile(showSpinner = true)
        refreshUiStateAsync()
    }

    override fun onResume() {
        super.onResume()
        refreshUiStateAsync()
        if (skipNextProfileResume) {
            skipNextProfileResume = false
            return
        }
        if (!busy) refreshProfile(showSpinner = false)
    }

    /**
     * A base URL ending in "/api/v1/" or "/api/v1" loses that suffix and any trailing slashes, and
     * "/cabinet" is then appended to the site root.
     */
    private fun openCabinet() {
        val base = BuildConfig.API_BASE_URL
            .removeSuffix("/api/v1/")
            .removeSuffix("/api/v1")
            .trimEnd('/')
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$base/cabinet")))
    }

    private fun showEmptyAccountState() {
        binding.subStatusText.text = getString(R.string.sub_inactive)
        binding.subStatusText.setTextColor(getColor(R.color.muted))
        binding.expiresText.text = getString(R.string.expires_label, "—")
        binding.remainingText.text = getString(R.string.remaining_label, "—")
        binding.speedText.text = getString(R.string.speed_label, "—")
        binding.trafficText.text = getString(R.string.traffic_label, "—", "—")
        binding.trafficBar.visibility = View.GONE
    }

    /**
     * showSpinner is true only for the first load. Refreshes on resume stay silent on failure
     * apart from logging, but they still log the user out on an unauthenticated error.
     */
    private fun refreshProfile(showSpinner: Boolean) {
        profileJob?.cancel()
        profileJob = lifecycleScope.launch {
            if (showSpinner) setBusy(true)
            try {
                val me = api.me()
                // The activity may have finished while the request was suspended, so views are
                // touched only while it is still active.
                if (!isActiveUi()) return@launch
                hasSubscription = me.hasSubscription
                binding.emailText.text = me.email
                bindAccountInfo(me)
                // Clear a leftover cancellation message from an earlier job
                if (binding.messageText.text?.contains("Coroutine", ignoreCase = true) == true ||
                    binding.messageText.text?.contains("cancelled", ignoreCase = true) == true
                ) {
                    binding.messageText.text = ""
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer refreshProfile ends this job instead of
                // being shown as a load error.
                throw e
            } catch (e: Exception) {
                if (!isActiveUi()) return@launch
                Log.w(TAG, "profile refresh failed", e)
                if (showSpinner) {
                    binding.messageText.text =
                        e.message?.takeIf { !it.contains("cancel", ignoreCase = true) }
                            ?: "Не удалось загрузить профиль"
                }
                // An ApiException whose message mentions unauthenticated drops the stored session
                // and sends the user back to login.
                if (e is ApiException && e.message?.contains("unauthenticated", ignoreCase = true) == true) {
                    session.clear()
                    startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                    finish()
                }
            } finally {
                // Runs on cancellation too, so a spinner started by this job does not stay
                // visible.
                if (showSpinner && isActiveUi()) setBusy(false)
                refreshUiStateAsync()
            }
        }
    }

    internal fun isActiveUi(): Boolean = !isFinishing && !isDestroyed && ::binding.isInitialized

    /**
     * Two layouts. Without a subscription, the expiry line carries the activation notice and every
     * metric shows a dash. With one, it shows the plan, expiry, remaining time, speed and traffic.
     */
    internal fun bindAccountInfo(me: ApiClient.MeResponse) {
        if (!me.hasSubscription) {
            binding.subStatusText.text = when {
                // "exhausted" is checked before waitingActivation, so an exhausted account reads
                // as out of traffic even while it is waiting.
                me.status == "exhausted" -> "Трафик закончился"
                me.waitingActivation -> "Ожидает активации"
                else -> getString(R.string.sub_inactive)
            }
            binding.subStatusText.setTextColor(Color.parseColor("#FFB450"))
            binding.expiresText.text = me.activationMessage
                ?: "Администратор включит доступ. Обновите экран позже."
            binding.remainingText.text = getString(R.string.remaining_label, "—")
            binding.speedText.text = getString(R.string.speed_label, "—")
            binding.trafficText.text = getString(R.string.traffic_label, "—", "—")
            binding.trafficBar.visibility = View.GONE
            return
        }

        // A tariff name of "Pro" makes the status read as the active text followed by " · Pro". A
        // null name adds nothing.
        val planName = me.tariffName?.let { " · $it" } ?: ""
        binding.subStatusText.text = getString(R.string.sub_active) + planName
        binding.subStatusText.setTextColor(getColor(R.color.success))

        binding.expiresText.text = getString(
            R.string.expires_label,
            me.subscriptionEndsAt?.let { formatDate(it) } ?: "—"
        )
        binding.remainingText.text = getString(
            R.string.remaining_label,
            formatRemaining(me.remainingSeconds, me.formattedRemaining, me.subscriptionEndsAt)
        )
        binding.speedText.text = getString(
            R.string.speed_label,
            me.formattedSpeed ?: "без лимита"
        )

        val used = me.trafficUsed ?: "0 B"
        val limit = me.trafficLimit ?: "безлимит"
        // A missing limit falls back to the same word the server may send, so both cases hide the
        // progress bar.
        if (limit == "безлимит") {
            binding.trafficText.text = getString(R.string.traffic_unlimited, used)
            binding.trafficBar.visibility = View.GONE
        } else {
            binding.trafficText.text = getString(R.string.traffic_label, used, limit)
            // toInt truncates, and the result is clamped: 95.7 gives 95 and a red bar, 120.0 gives
            // 100, and null gives 0.
            val pct = (me.usagePercent ?: 0.0).toInt().coerceIn(0, 100)
            binding.trafficBar.visibility = View.VISIBLE
            binding.trafficBar.progress = pct
            binding.trafficBar.progressTintList = ContextCompat.getColorStateList(
                this,
                if (pct >= 90) android.R.color.holo_red_light else R.color.success
            )
        }
    }

    private fun onToggle() {
        // isOperating also blocks taps while the controller is still mid-transition from an
        // earlier action.
        if (busy || vpn.isOperating()) {
            binding.messageText.text = "Подождите…"
            return
        }
        if (!hasSubscription) {
            binding.messageText.text = getString(R.string.no_subscription)
            return
        }

        actionJob?.cancel()
        actionJob = lifecycleScope.launch {
            val up = withContext(Dispatchers.IO) { vpn.isUp() }
            if (!up) {
                // On Android 13 and later, a missing notification permission is requested first.
                // This job ends there, and the permission callback continues with startVpnFlow.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    return@launch
                }
                startVpnFlow()
            } else {
                setBusy(true)
                try {
                    withContext(Dispatchers.IO) { vpn.turnOff() }
                    if (isActiveUi()) binding.messageText.text = ""
                } catch (e: Exception) {
                    if (isActiveUi()) binding.messageText.text = e.message
                } finally {
                    setBusy(false)
                    refreshUiStateAsync()
                }
            }
        }
    }

    /**
     * Fetches a fresh config, stores it in the session, then either starts the tunnel or hands off
     * to the consent screen. There is no finally block, so busy stays true across the consent
     * hand-off, and setBusy(false) is called on the success and error paths only.
     */
    private fun startVpnFlow() {
        actionJob?.cancel()
        actionJob = lifecycleScope.launch {
            setBusy(true)
            binding.statusText.text = getString(R.string.status_connecting)
            binding.messageText.text = ""
            try {
                val conf = api.vpnConfig()
                // Stored before the tunnel starts, so the session holds the config even if turnOn
                // fails.
                session.wgConfig = conf.config
                Log.i(TAG, "Got config, ${conf.config.length} chars, replaced=${conf.deviceReplaced}")
                if (conf.deviceReplaced && isActiveUi()) {
                    binding.messageText.text = conf.message
                        ?: "VPN привязан к этому телефону. На другом устройстве отключится."
                }
                val prepare = vpn.prepareIntent()
                if (prepare != null) {
                    pendingToggleOn = true
                    vpnPermission.launch(prepare)
                    return@launch
                }
                withContext(Dispatchers.IO) { vpn.turnOn(conf.config) }
                // The device-replaced notice shown above stays on screen after a successful start.
                if (isActiveUi() && !conf.deviceReplaced) {
                    binding.messageText.text = ""
                }
                setBusy(false)
                refreshUiStateAsync()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "config/fetch failed", e)
                if (isActiveUi()) {
                    binding.messageText.text = when {
                        e is ApiException && e.code == "traffic_exhausted" ->
                            "Трафик закончился. Продлите в личном кабинете."
                        // Messages that mention cancel are replaced with the generic config error.
                        e.message?.contains("cancel", ignoreCase = true) == true ->
                            "Ошибка получения конфига"
                        else -> e.message ?: "Ошибка получения конфига"
                    }
                }
                setBusy(false)
                refreshUiStateAsync()
            }
        }
    }

    /**
     * Fetches the config again instead of reusing session.wgConfig, then starts the tunnel. The
     * finally block clears busy on every outcome.
     */
    private fun turnOnAfterPermission() {
        actionJob?.cancel()
        actionJob = lifecycleScope.launch {
            setBusy(true)
            binding.statusText.text = getString(R.string.status_connecting)
            try {
                val conf = api.vpnConfig()
                session.wgConfig = conf.config
                withContext(Dispatchers.IO) { vpn.turnOn(conf.config) }
                if (isActiveUi()) {
                    binding.messageText.text = if (conf.deviceReplaced) {
                        conf.message ?: "VPN привязан к этому телефону"
                    } else {
                        ""
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "turnOn failed", e)
                if (isActiveUi()) {
                    // A blank message, or one that mentions cancel, is replaced with the generic
                    // failure text.
                    val msg = e.message
                    binding.messageText.text =
                        if (msg.isNullOrBlank() || msg.contains("cancel", ignoreCase = true)) {
                            "Не удалось включить VPN"
                        } else {
                            msg
                        }
                }
            } finally {
                setBusy(false)
                refreshUiStateAsync()
            }
        }
    }

    /**
     * These launches are not stored in a job field and are never cancelled by other flows, so
     * several may overlap, and whichever finishes last sets the status. A failing isUp counts as
     * disconnected.
     */
    internal fun refreshUiStateAsync() {
        lifecycleScope.launch {
            val up = withContext(Dispatchers.IO) {
                try {
                    vpn.isUp()
                } catch (_: Exception) {
                    false
                }
            }
            if (!isActiveUi()) return@launch
            binding.statusText.text = if (up) getString(R.string.status_connected)
            else getString(R.string.status_disconnected)
            binding.toggleButton.text = getString(if (up) R.string.vpn_off else R.string.vpn_on)
            binding.toggleButton.setBackgroundColor(getColor(if (up) R.color.success else R.color.accent))
            // While busy, setBusy owns the button's enabled state, so it is left alone here.
            if (!busy) binding.toggleButton.isEnabled = hasSubscription
        }
    }

    internal fun setBusy(value: Boolean) {
        // The flag is updated even when the UI is gone, so later guards still see the right state.
        busy = value
        if (!isActiveUi()) return
        binding.progress.visibility = if (value) View.VISIBLE else View.GONE
        binding.toggleButton.isEnabled = !value && hasSubscription
        binding.logoutButton.isEnabled = !value
    }

    /**
     * Instant.parse accepts only an ISO instant with a zone designator. Anything else falls back
     * to the raw string with T turned into a space, cut to 16 characters (date plus hours and
     * minutes).
     */
    private fun formatDate(iso: String): String = try {
        DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(iso))
    } catch (_: Exception) {
        iso.replace("T", " ").take(16)
    }

    private fun formatRemaining(remainingSeconds: Long?, serverFormatted: String?, endsAtIso: String?): String {
        // The end time takes priority and is measured against the device clock, clamped at zero.
        // Without it, the server's seconds are used. -1 means unknown.
        val seconds = when {
            endsAtIso != null -> try {
                val end = Instant.parse(endsAtIso).epochSecond
                val now = Instant.now().epochSecond
                maxOf(0L, end - now)
            } catch (_: Exception) {
                remainingSeconds ?: -1L
            }
            remainingSeconds != null -> remainingSeconds
            else -> -1L
        }
        // Negative values, meaning unknown, fall back to the server's own formatted text, or to a
        // dash.
        if (seconds < 0) return serverFormatted ?: "—"
        // Only zero reaches this line, because negatives returned above.
        if (seconds <= 0) return "истекла"
        if (seconds < 3600) {
            // Rounds up: 61 seconds gives (61+59)/60 = 2 minutes.
            val min = maxOf(1L, (seconds + 59) / 60)
            return "$min ${pluralRu(min, "минута", "минуты", "минут")}"
        }
        // Two full days or more is shown in whole days: 172800 seconds gives 2 days. 172799
        // seconds instead goes to hours: (172799+3599)/3600 = 48.
        if (seconds >= 86400 * 2) {
            val days = seconds / 86400
            return "$days ${pluralRu(days, "день", "дня", "дней")}"
        }
        // Rounds up: 5400 seconds gives (5400+3599)/3600 = 2 hours.
        val hours = maxOf(1L, (seconds + 3599) / 3600)
        return "$hours ${pluralRu(hours, "час", "часа", "часов")}"
    }

    /**
     * Russian plural choice by last digits: 21 takes one, 22 takes few, 12 and 111 take many
     * because their last two digits fall in 11..19, and 5 takes many.
     */
    private fun pluralRu(n: Long, one: String, few: String, many: String): String {
        val absN = abs(n)
        val lastTwo = (absN % 100).toInt()
        if (lastTwo in 11..19) return many
        return when (absN % 10) {
            1L -> one
            2L, 3L, 4L -> few
            else -> many
        }
    }

    companion object {
        private const val TAG = "SellaNorMain"
    }
}
