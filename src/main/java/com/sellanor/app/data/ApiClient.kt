/*
 * Wraps a JSON HTTP backend for one-time-code login, the user profile and a VPN config, using
 * OkHttp and org.json. The suspend methods move their blocking calls onto Dispatchers.IO. On a
 * non-2xx status they throw ApiException, using the server's "message" or a fallback text;
 * otherwise they map the body into the nested data classes. The authorized calls take the bearer
 * token and device id from SessionStore through authorizedBuilder. get and post instead block the
 * caller and return the raw status and body without throwing on HTTP errors. Every URL is joined
 * from BuildConfig.API_BASE_URL by url.
 */
package com.sellanor.app.data

import android.os.Build
import com.sellanor.app.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ApiClient(private val session: SessionStore) {
    /**
     * One client is shared by every request; a connect over 20 s or a read over 30 s makes execute
     * throw an IOException to the caller.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * hint and devCode are null when the server omits them or sends them blank.
     */
    data class OtpResponse(
        val email: String,
        val hint: String?,
        val devCode: String?,
    )

    data class AuthResponse(
        val token: String,
        val email: String,
        val hasSubscription: Boolean,
    )

    data class MeResponse(
        val email: String,
        val hasSubscription: Boolean,
        val waitingActivation: Boolean,
        val activationMessage: String?,
        val subscriptionEndsAt: String?,
        val formattedRemaining: String?,
        val remainingSeconds: Long?,
        val tariffName: String?,
        val formattedSpeed: String?,
        val trafficUsed: String?,
        val trafficLimit: String?,
        val usagePercent: Double?,
        val status: String?,
    )

    data class RawResponse(
        val status: Int,
        val body: JSONObject,
    )

    data class VpnConfigResponse(
        val config: String,
        val address: String?,
        val deviceReplaced: Boolean,
        val message: String?,
    )

    suspend fun requestOtp(email: String): OtpResponse = withContext(Dispatchers.IO) {
        val body = JSONObject().put("email", email).toString()
        val req = Request.Builder()
            .url(url("auth/request-otp"))
            .post(body.toRequestBody(json))
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw ApiException(parseMessage(text, "Ошибка запроса кода"))
            }
            // A successful response whose body is not JSON makes JSONObject throw JSONException
            // rather than ApiException.
            val obj = JSONObject(text)
            // optString returns an empty string for missing keys, so takeIf turns missing or blank
            // values into null; email falls back to the address that was submitted.
            OtpResponse(
                email = obj.optString("email", email),
                hint = obj.optString("hint").takeIf { it.isNotBlank() },
                devCode = obj.optString("dev_code").takeIf { it.isNotBlank() },
            )
        }
    }

    suspend fun verifyOtp(email: String, code: String): AuthResponse = withContext(Dispatchers.IO) {
        val body = JSONObject().put("email", email).put("code", code).toString()
        val req = Request.Builder()
            .url(url("auth/verify-otp"))
            .post(body.toRequestBody(json))
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw ApiException(parseMessage(text, "Неверный код"))
            }
            val obj = JSONObject(text)
            // getJSONObject and getString throw JSONException when "user", "token" or "email" is
            // missing; has_active_subscription defaults to false.
            val user = obj.getJSONObject("user")
            AuthResponse(
                token = obj.getString("token"),
                email = user.getString("email"),
                hasSubscription = user.optBoolean("has_active_subscription", false),
            )
        }
    }

    suspend fun me(): MeResponse = withContext(Dispatchers.IO) {
        // authorizedBuilder throws ApiException before any network call when no token is stored.
        val req = authorizedBuilder("auth/me").get().build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw ApiException(parseMessage(text, "Ошибка профиля"))
            }
            val u = JSONObject(text).getJSONObject("user")
            val sub = u.optJSONObject("subscription")
            val tariff = sub?.optJSONObject("tariff")
            // The check against the text "null" drops fields that the JSON held as null, which
            // optString renders as that literal string. A missing subscription object leaves every
            // subscription field null.
            MeResponse(
                email = u.getString("email"),
                hasSubscription = u.optBoolean("has_active_subscription", false),
                waitingActivation = u.optBoolean("waiting_activation", false),
                activationMessage = u.optString("activation_message")
                    .takeIf { it.isNotBlank() && it != "null" },
                subscriptionEndsAt = sub?.optString("ends_at")?.takeIf { it.isNotBlank() && it != "null" },
                formattedRemaining = sub?.optString("formatted_remaining")
                    ?.takeIf { it.isNotBlank() && it != "null" },
                remainingSeconds = if (sub != null && !sub.isNull("remaining_seconds")) {
                    sub.optLong("remaining_seconds")
                } else {
                    null
                },
                tariffName = tariff?.optString("name")?.takeIf { it.isNotBlank() },
                formattedSpeed = sub?.optString("formatted_speed")?.takeIf { it.isNotBlank() },
                trafficUsed = sub?.optString("formatted_traffic_used")?.takeIf { it.isNotBlank() },
                trafficLimit = sub?.optString("formatted_traffic_limit")?.takeIf { it.isNotBlank() },
                usagePercent = if (sub != null && !sub.isNull("usage_percent")) {
                    sub.optDouble("usage_percent", Double.NaN).takeIf { !it.isNaN() }
                } else {
                    null
                },
                status = sub?.optString("status")?.takeIf { it.isNotBlank() },
            )
        }
    }

    suspend fun vpnConfig(): VpnConfigResponse = withContext(Dispatchers.IO) {
        val req = authorizedBuilder("vpn/config").get().build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // 403 is tested before the generic failure branch so that the caller gets a
            // machine-readable code. For example, a body {"code":"device_limit"} yields code
            // "device_limit", while an unparsable body yields "no_subscription".
            if (resp.code == 403) {
                val code = try {
                    JSONObject(text).optString("code", "no_subscription")
                } catch (_: Exception) {
                    "no_subscription"
                }
                throw ApiException(
                    parseMessage(text, "Нет активной подписки"),
                    code,
                )
            }
            if (!resp.isSuccessful) {
                throw ApiException(parseMessage(text, "Не удалось получить конфиг"))
            }
            val obj = JSONObject(text)
            VpnConfigResponse(
                config = obj.getString("config"),
                address = obj.optString("address").takeIf { it.isNotBlank() },
                deviceReplaced = obj.optBoolean("device_replaced", false),
                message = obj.optString("message").takeIf { it.isNotBlank() && it != "null" },
            )
        }
    }

    /**
     * Blocking calls: they run on the caller's thread and answer the HTTP status with the JSON body.
     */
    fun get(path: String): RawResponse = raw(Request.Builder().url(url(path)).get())

    /**
     * A null token sends the request without an Authorization header.
     */
    fun post(path: String, body: JSONObject, token: String?): RawResponse {
        val req = Request.Builder().url(url(path)).post(body.toString().toRequestBody(json))
        if (token != null) req.header("Authorization", "Bearer $token")
        return raw(req)
    }

    /**
     * Accept is added here for both get and post. A blank body, such as one from a 204 response,
     * becomes an empty object, while a non-JSON body makes JSONObject throw.
     */
    private fun raw(req: Request.Builder): RawResponse =
        client.newCall(req.header("Accept", "application/json").build()).execute().use { resp ->
            RawResponse(resp.code, JSONObject(resp.body?.string().orEmpty().ifBlank { "{}" }))
        }

    private fun authorizedBuilder(path: String): Request.Builder {
        val token = session.token ?: throw ApiException("Не авторизован")
        val deviceId = session.deviceId()
        // trim removes the edge space when the manufacturer or model string is empty; the header
        // value is capped at 80 characters.
        val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        return Request.Builder()
            .url(url(path))
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .header("X-Device-Id", deviceId)
            .header("X-Device-Name", deviceName.take(80))
    }

    /**
     * Exactly one slash joins the two parts: a base of "…/api/" and a path of "/auth/me" give
     * "…/api/auth/me".
     */
    private fun url(path: String): String =
        "${BuildConfig.API_BASE_URL.trimEnd('/')}/${path.trimStart('/')}"

    private fun parseMessage(body: String, fallback: String): String =
        try {
            // ifBlank covers a "message" that is present but empty, and the catch covers bodies
            // that are not JSON, such as an HTML error page.
            JSONObject(body).optString("message", fallback).ifBlank { fallback }
        } catch (_: Exception) {
            fallback
        }
}
