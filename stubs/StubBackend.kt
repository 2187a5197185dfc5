/*
 * Stand-in for the app's backend, which can't be had here: a small in-memory HTTP server on 127.0.0.1
 * serving, under the API base's path, what the app calls (auth/request-otp, auth/verify-otp, auth/me
 * for the profile, vpn/config, servers, devices). It makes and checks codes (handing them back as
 * dev_code, as nothing can mail here), issues tokens, makes real WireGuard keys and configs, binds the VPN
 * to one device id and registers devices per node. Subscriptions are a purchase: a new user waits for
 * activation, unpaid, and only a test's own call to activate() changes that.
 * Run on its own: see the README.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class StubBackend(port: Int = 0) {
    class User(val email: String) {
        var endsAt: Instant? = null
        var trafficLimit: Long? = null
        var trafficUsed = 0L
        var deviceId: String? = null
        val devices = HashMap<String, MutableSet<String>>()
    }

    private val random = SecureRandom()
    private val codes = ConcurrentHashMap<String, Pair<String, Instant>>()
    private val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, User>()
    private val serverKeys = KeyPair()
    private val nextHost = AtomicInteger(2)
    private val nodes = linkedMapOf("pl-1" to "Poland", "de-1" to "Germany", "nl-1" to "Netherlands")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val base: String get() = "http://127.0.0.1:${server.address.port}$PATH"

    init {
        server.createContext(PATH) { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
    }

    /** A paid subscription for a signed-in user: the test's own call, the only way to get one. */
    fun activate(email: String, endsAt: Instant, trafficLimit: Long? = null, trafficUsed: Long = 0) {
        val user = users.getValue(email)
        user.endsAt = endsAt
        user.trafficLimit = trafficLimit
        user.trafficUsed = trafficUsed
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix(PATH).trimEnd('/')
        val body = ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }
        val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        val (status, answer) = when {
            path == "auth/request-otp" -> requestOtp(JSONObject(body).optString("email"))
            path == "auth/verify-otp" -> JSONObject(body).let { verifyOtp(it.optString("email"), it.optString("code")) }
            path == "servers" -> 200 to JSONObject().put("servers", JSONArray(nodes.map { (id, name) ->
                JSONObject().put("id", id).put("name", name)
            }))
            user == null && path == "devices" -> 401 to JSONObject().put("error", "Unauthenticated.")
            user == null -> 401 to JSONObject().put("message", "Unauthenticated.")
            path == "auth/me" -> 200 to JSONObject().put("user", profile(user))
            path == "vpn/config" -> vpnConfig(user, ex.requestHeaders.getFirst("X-Device-Id"))
            path == "devices" -> addDevice(user, JSONObject(body))
            else -> 404 to JSONObject().put("message", "Not found")
        }
        val bytes = answer.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun requestOtp(email: String): Pair<Int, JSONObject> {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) {
            return 422 to JSONObject().put("message", "Некорректный email")
        }
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = code to Instant.now().plus(CODE_LIFETIME)
        return 200 to JSONObject().put("email", email).put("dev_code", code)
    }

    private fun verifyOtp(email: String, code: String): Pair<Int, JSONObject> {
        val issued = codes[email]
        if (issued == null || issued.first != code || issued.second.isBefore(Instant.now())) {
            return 422 to JSONObject().put("message", "Неверный или устаревший код")
        }
        codes.remove(email)
        val user = users.getOrPut(email) { User(email) }
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = user
        return 200 to JSONObject().put("token", token)
            .put("user", JSONObject().put("email", email).put("has_active_subscription", status(user) == "active"))
    }

    private fun status(user: User): String {
        val limit = user.trafficLimit
        return when {
            user.endsAt == null -> "waiting"
            !user.endsAt!!.isAfter(Instant.now()) -> "expired"
            limit != null && user.trafficUsed >= limit -> "exhausted"
            else -> "active"
        }
    }

    private fun profile(user: User): JSONObject {
        val status = status(user)
        val json = JSONObject().put("email", user.email)
            .put("has_active_subscription", status == "active")
            .put("waiting_activation", status == "waiting")
        if (status == "waiting") {
            return json.put("activation_message", "Доступ откроет администратор после оплаты.")
        }
        val seconds = maxOf(0L, Duration.between(Instant.now(), user.endsAt).seconds)
        val sub = JSONObject().put("ends_at", user.endsAt.toString())
            .put("remaining_seconds", seconds)
            .put("formatted_remaining", "${seconds / 86400} дн.")
            .put("tariff", JSONObject().put("name", "Стандарт"))
            .put("formatted_speed", "100 Мбит/с")
            .put("formatted_traffic_used", size(user.trafficUsed))
            .put("status", status)
        user.trafficLimit?.let {
            sub.put("formatted_traffic_limit", size(it)).put("usage_percent", 100.0 * user.trafficUsed / it)
        }
        return json.put("subscription", sub)
    }

    private fun vpnConfig(user: User, deviceId: String?): Pair<Int, JSONObject> {
        when (status(user)) {
            "active" -> {}
            "exhausted" -> return 403 to JSONObject().put("code", "traffic_exhausted").put("message", "Трафик закончился")
            else -> return 403 to JSONObject().put("code", "no_subscription").put("message", "Нет активной подписки")
        }
        val replaced = user.deviceId != null && user.deviceId != deviceId
        user.deviceId = deviceId
        val keys = KeyPair()
        val address = "10.8.0.${nextHost.getAndIncrement()}/32"
        val config = """
            [Interface]
            PrivateKey = ${keys.privateKey.toBase64()}
            Address = $address
            DNS = 1.1.1.1, 1.0.0.1

            [Peer]
            PublicKey = ${serverKeys.publicKey.toBase64()}
            Endpoint = $ENDPOINT
            AllowedIPs = 0.0.0.0/0, ::/0
            PersistentKeepalive = 25
        """.trimIndent()
        return 200 to JSONObject().put("config", config).put("address", address)
            .put("device_replaced", replaced)
            .put("message", if (replaced) "VPN перенесён на это устройство, на прежнем он отключится." else null)
    }

    private fun addDevice(user: User, body: JSONObject): Pair<Int, JSONObject> {
        if (status(user) != "active") return 402 to JSONObject().put("error", "Нет активной подписки")
        val node = body.optString("node")
        if (node !in nodes) return 422 to JSONObject().put("error", "Неизвестный сервер")
        val key = try {
            Key.fromBase64(body.optString("publicKey")).toBase64()
        } catch (e: Exception) {
            return 422 to JSONObject().put("error", "Некорректный ключ")
        }
        if (!user.devices.getOrPut(node) { mutableSetOf() }.add(key)) {
            return 409 to JSONObject().put("error", "Устройство уже зарегистрировано")
        }
        return 201 to JSONObject().put("device", JSONObject()
            .put("address", "10.8.0.${nextHost.getAndIncrement()}/32")
            .put("dns", "1.1.1.1")
            .put("serverPublicKey", serverKeys.publicKey.toBase64())
            .put("endpoint", ENDPOINT))
    }

    private fun size(bytes: Long): String = "%.1f ГБ".format(bytes / 1e9)

    companion object {
        const val PATH = "/api/v1/"
        const val ENDPOINT = "127.0.0.1:51820"
        private val CODE_LIFETIME = Duration.ofMinutes(10)

        /** One backend for a test run, with the app's API base pointed at it before the app reads it. */
        val shared: StubBackend by lazy {
            StubBackend().also { System.setProperty("sellanor.api.base", it.base) }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val backend = StubBackend(args.firstOrNull()?.toInt() ?: 8080)
            println("Backend stand-in at ${backend.base}")
        }
    }
}
