/*
 * Stand-in for the app's cloud server at its fixed trial address https://cloud.example/trial (the HTTP
 * API and the device WebSocket), and for the user's signed-in phone that confirms a binding.
 *
 * A MockWebServer on localhost is the JVM's HTTPS proxy (https.proxyHost/Port): the app's unchanged
 * OkHttp client tunnels through it to "cloud.example", and it answers with TLS for that name from
 * stubs/cloud-example.p12, which surefire's argLine makes the JVM's trust store. It serves only what it
 * holds in memory: bound devices, pending binding codes, consent, dashboard data and agent questions a
 * run stored here, and it keeps what the watch sends (samples, self-reports, socket messages).
 */
package com.welrenor.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.json.JSONObject

class CloudStandIn : Dispatcher() {
    class Device(val id: Long, val token: String, @Volatile var consent: Boolean)
    private class Code(val deviceCode: String, val userCode: String, val expiresAt: Long, var confirmed: Boolean = false)

    val userId = "user-1"
    val email = "wearer@cloud.example"
    /** Consent a device gets when its binding is confirmed. */
    @Volatile var consentOnBind = true
    /** Bound devices by id; a logout removes the device and so revokes its token. */
    val devices = ConcurrentHashMap<Long, Device>()
    /** GET /api/v1/client-releases answer; {} means nothing published. */
    @Volatile var release = JSONObject()
    // Dashboard data; records are served filtered by the request's metric, algorithm and window.
    @Volatile var snapshot = JSONObject()
    @Volatile var outlook = JSONObject()
    @Volatile var events = JSONArray()
    @Volatile var calendars = JSONArray()
    @Volatile var records = JSONArray()
    /** Agent questions by id; GET and an answer return one with the server's time. An answer changes the stored question. */
    val questions = ConcurrentHashMap<String, JSONObject>()
    // What the watch sent: answer bodies, samples (one entry per sample), self-reports, socket texts.
    val answers = CopyOnWriteArrayList<JSONObject>()
    val samples = CopyOnWriteArrayList<JSONObject>()
    val selfReports = CopyOnWriteArrayList<JSONObject>()
    val socketMessages = CopyOnWriteArrayList<String>()
    /** Answers self-reports with 403, as for an account that may not send them. */
    @Volatile var selfReportsForbidden = false

    private val server = MockWebServer()
    private val codes = HashMap<String, Code>()
    private var nextDeviceId = 1L
    @Volatile private var socket: WebSocket? = null

    /** Listens on localhost and becomes the JVM's HTTPS proxy, so the app reaches it at cloud.example. */
    fun start(): CloudStandIn {
        // The trust store surefire names (pom.xml argLine) also holds the server's key.
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        server.useHttps(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }.socketFactory, true)
        server.dispatcher = this
        server.start(InetAddress.getByName("localhost"), 0)
        System.setProperty("https.proxyHost", "localhost")
        System.setProperty("https.proxyPort", server.port.toString())
        return this
    }

    // The proxy settings stay: with the server gone, the app's calls fail at localhost rather than
    // looking up cloud.example.
    fun stop() {
        // A server-side socket has no call to cancel (OkHttp throws there): close it instead.
        socket?.close(1001, null)
        server.shutdown()
    }

    /** Binds a new device as a confirmed code would, and returns the enrollment JSON the watch receives. */
    @Synchronized
    fun bind(): JSONObject = enroll()

    /** The phone: opens the QR code's verification address while signed in, which confirms that binding. */
    fun phoneConfirms(verificationUri: String) {
        OkHttpClient().newCall(Request.Builder().url(verificationUri).build()).execute().use {
            check(it.isSuccessful) { "confirm refused: HTTP ${it.code}" }
        }
    }

    /** Sends a text (a push, a config-desired) to the watch over its open socket; false when none is open. */
    fun sendToWatch(json: String): Boolean = socket?.send(json) ?: false

    // Every connection starts with CONNECT cloud.example:443, after which it turns into TLS.
    override fun peek(): MockResponse = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return MockResponse()
        val url = request.requestUrl ?: return error(400, "bad_request")
        if (!url.encodedPath.startsWith("/trial/")) return error(404, "not_found")
        val path = url.encodedPath.removePrefix("/trial")
        val route = "${request.method} $path"
        val text = request.body.readUtf8()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        when (route) {
            "GET /activate" -> {
                val code = codes.values.firstOrNull { it.userCode == url.queryParameter("user_code") }
                    ?: return error(404, "not_found")
                code.confirmed = true
                return MockResponse().setBody("已确认绑定")
            }
            "POST /api/v1/device-authorizations" -> {
                val code = Code(UUID.randomUUID().toString(), (100000..999999).random().toString(), System.currentTimeMillis() + 600_000)
                codes[code.deviceCode] = code
                return json(JSONObject().put("device_code", code.deviceCode).put("user_code", code.userCode)
                    .put("verification_uri_complete", "$BASE/activate?user_code=${code.userCode}")
                    .put("expires_in", 600).put("interval", 5))
            }
            "POST /api/v1/device-authorizations/token" -> {
                val code = codes[body.optString("device_code")]
                if (code == null || System.currentTimeMillis() > code.expiresAt) return error(400, "expired_token")
                if (!code.confirmed) return error(400, "authorization_pending")
                codes.remove(code.deviceCode)
                return json(enroll())
            }
            "GET /api/v1/client-releases" -> return json(release)
        }
        // Everything else is the device's own: it needs the token of a bound device.
        val device = devices.values.firstOrNull { request.getHeader("Authorization") == "Bearer ${it.token}" }
            ?: return error(401, "unauthorized")
        val consentPath = "/api/v1/devices/${device.id}/collection-consent"
        val question = path.removePrefix("/api/v1/agent/watch/questions/").removeSuffix("/answer")
        return when {
            route == "GET $consentPath" -> json(JSONObject().put("collection_consent", device.consent))
            route == "PUT $consentPath" -> {
                device.consent = body.getBoolean("collection_consent")
                json(JSONObject().put("collection_consent", device.consent))
            }
            route == "POST /api/v1/auth/logout" -> {
                devices.remove(device.id)
                json(JSONObject())
            }
            route == "GET /api/v1/devices/ws" -> MockResponse().withWebSocketUpgrade(socketListener)
            route == "POST /api/v1/samples" -> {
                val list = body.getJSONArray("samples")
                for (i in 0 until list.length()) samples += list.getJSONObject(i)
                json(JSONObject())
            }
            route == "POST /api/v1/state/self-reports" -> {
                if (selfReportsForbidden) return error(403, "forbidden")
                selfReports += body
                json(JSONObject())
            }
            route == "GET /api/v1/snapshot" -> json(snapshot)
            route == "GET /api/v1/state/outlook" -> json(outlook)
            route == "GET /api/v1/schedule/events" -> json(events)
            route == "GET /api/v1/schedule/calendars" -> json(calendars)
            route == "GET /api/v1/state/records" -> {
                val from = Instant.parse(url.queryParameter("from"))
                val to = Instant.parse(url.queryParameter("to"))
                val out = JSONArray()
                for (i in 0 until records.length()) {
                    val r = records.getJSONObject(i)
                    val at = Instant.parse(r.getString("t"))
                    if (r.optString("metric") == url.queryParameter("metric") &&
                        r.optString("algorithm") == url.queryParameter("algorithm") &&
                        r.optString("algorithm_version") == url.queryParameter("algorithm_version") &&
                        !at.isBefore(from) && at.isBefore(to)
                    ) out.put(r)
                }
                json(out)
            }
            route == "GET /api/v1/agent/watch/questions/$question" -> questions[question]?.let { json(envelope(it)) } ?: error(404, "not_found")
            route == "POST /api/v1/agent/watch/questions/$question/answer" -> {
                val stored = questions[question] ?: return error(404, "not_found")
                answers += body
                if (stored.getString("state") != "pending") return error(409, "conflict")
                if (body.getString("kind") == "skip") {
                    stored.put("state", "skipped")
                } else {
                    stored.put("state", "answered").put("answer", stored.getJSONArray("options").getString(body.getInt("index")))
                }
                json(envelope(stored))
            }
            else -> error(404, "not_found")
        }
    }

    private fun enroll(): JSONObject {
        val device = Device(nextDeviceId++, UUID.randomUUID().toString(), consentOnBind)
        devices[device.id] = device
        return JSONObject()
            .put("device_token", device.token)
            .put("access_token", UUID.randomUUID().toString())
            .put("refresh_token", UUID.randomUUID().toString())
            .put("expires_in", 900)
            .put("user", JSONObject().put("id", userId).put("email", email))
            .put("device", JSONObject().put("id", device.id).put("collection_consent", device.consent))
    }

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            socketMessages += text
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            if (socket === webSocket) socket = null
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (socket === webSocket) socket = null
        }
    }

    // The watch reads a question with the server's clock, which its countdown starts from.
    private fun envelope(question: JSONObject) =
        JSONObject().put("question", question).put("server_time", Instant.now().toString())

    private fun json(value: Any, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(value.toString())

    private fun error(code: Int, error: String) = json(JSONObject().put("error", error), code)

    private companion object {
        const val BASE = "https://cloud.example/trial"
    }
}
