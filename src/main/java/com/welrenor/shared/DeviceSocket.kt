package com.welrenor.shared

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException

/** Device WebSocket with reconnect backoff, heartbeat and an outbox for unsent messages. */
class DeviceSocket(
    client: OkHttpClient,
    private val outbox: Outbox,
    private val clock: Clock,
    private val listener: Listener,
    private val settings: SocketSettings = SocketSettings(),
    private val log: Log = NullLog,
) : SocketSink {

    interface Listener {
        fun snapshot(): String?
        fun onPush(push: Incoming.Push)
        fun onConfigDesired(config: Incoming.ConfigDesired): Boolean = false
        fun onConnectionChanged(connected: Boolean)
    }

    // WebSocket-level pings every settings.pingMs; the app-level heartbeat is sent from tick().
    private val http: OkHttpClient = client.newBuilder()
        .pingInterval(settings.pingMs, TimeUnit.MILLISECONDS)
        .build()

    private val lock = Any() // one monitor for all mutable state below
    private val backoff = Backoff(settings.backoffMinMs, settings.backoffMaxMs)
    private val heartbeat = Every(settings.heartbeatMs)

    private var cfg: ServerConfig? = null
    private var helloJson: String = ""
    private var ws: WebSocket? = null
    /**
     * Bumped by every connect and closeCurrent. Each Callbacks keeps the value it was created
     * with, so isCurrent drops callbacks from older sockets.
     */
    private var generation = 0L
    private var stopped = true
    private var nextConnectAtMs = 0L
    private var connectedAtMs = 0L
    private var opened = false // this generation reached onOpen
    private var reported = false // last value handed to the listener
    private var publishing = false // a drain loop is running

    /**
     * Volatile because isConnected reads it without taking the lock.
     */
    @Volatile
    private var connected = false

    @Volatile
    private var authRejected = false

    val isConnected: Boolean get() = connected
    val authFailed: Boolean get() = authRejected

    /** Reconnect now with the given config; queued events are kept. */
    fun start(cfg: ServerConfig, helloJson: String) {
        // This check runs before taking the lock. On refusal, stop() also reports a disconnected
        // state.
        if (!outbox.acceptsConfig(cfg)) {
            stop()
            return
        }
        synchronized(lock) {
            // Closing first bumps the generation, so the old socket's late callbacks are ignored.
            closeCurrent()
            this.cfg = cfg
            this.helloJson = helloJson
            stopped = false
            backoff.reset() // fresh host/token, fresh grace
            connect(cfg)
        }
        publish()
    }

    /** Stop reconnecting; queued events stay in the outbox. */
    fun stop() {
        synchronized(lock) {
            stopped = true
            closeCurrent()
        }
        publish()
    }

    /** Heartbeat + lazy reconnect. */
    fun tick() {
        synchronized(lock) {
            // Does nothing before the first start.
            val current = cfg ?: return
            if (stopped) return
            val now = clock.elapsedMs()
            when {
                connected -> {
                    val socket = ws ?: return
                    if (heartbeat.due(now)) {
                        try {
                            socket.send(ProtocolJson.heartbeat())
                        } catch (e: Exception) {
                            log.warn("heartbeat failed", e)
                        }
                    }
                }
                // No socket in flight: reconnect once the backoff delay has passed.
                ws == null && now >= nextConnectAtMs -> connect(current)
            }
        }
    }

    /** Send now if connected, else persist to the outbox. */
    override fun sendOrQueue(json: String) {
        synchronized(lock) {
            val socket = ws
            if (connected && socket != null) {
                try {
                    if (socket.send(json)) return
                } catch (e: Exception) {
                    // Fall through to the outbox.
                    log.warn("socket send failed", e)
                }
            }
            // A failed write is only logged, and the message is dropped.
            try {
                outbox.enqueue(QueueChannel.SOCKET, json, clock.wallMs())
            } catch (e: Exception) {
                log.warn("socket queue write failed", e)
            }
        }
    }

    @Throws(JSONException::class)
    fun ack(opId: String, ok: Boolean, error: String? = null) {
        sendOrQueue(ProtocolJson.ack(opId, ok, error))
    }

    // --- internals ---

    private fun connect(cfg: ServerConfig) {
        generation++
        val gen = generation
        opened = false
        try {
            val request = Request.Builder()
                .url(cfg.wsUrl())
                .header("Authorization", "Bearer ${cfg.token}")
                .build()
            // This returns before the handshake. onOpen or onFailure arrives later on an OkHttp
            // thread.
            ws = http.newWebSocket(request, Callbacks(gen))
        } catch (e: Exception) {
            log.warn("socket connect failed", e)
            ws = null
            // A failed request build leaves ws null, so tick retries after the backoff delay.
            nextConnectAtMs = clock.elapsedMs() + backoff.next()
        }
    }

    private fun closeCurrent() {
        generation++ // invalidate callbacks from any in-flight socket
        val socket = ws
        // The flag is captured before it is cleared. An opened socket gets a normal close, while a
        // handshake still in flight is cancelled.
        val wasOpen = opened
        ws = null
        opened = false
        connected = false
        if (socket == null) return
        try {
            if (wasOpen) socket.close(1000, null) else socket.cancel()
        } catch (e: Exception) {
            log.warn("socket close failed", e)
        }
    }

    /**
     * Both checks are needed. handleDisconnect clears ws without bumping generation, so a later
     * callback from the same generation fails on identity.
     */
    private fun isCurrent(gen: Long, webSocket: WebSocket): Boolean =
        gen == generation && ws === webSocket

    /**
     * Send queued items oldest-first in batches, deleting the ones OkHttp accepted. Stops when
     * the queue is empty or a send is refused.
     */
    private fun drain(webSocket: WebSocket) {
        // The caller must hold the lock. With 250 queued items it runs batches of 100, 100 and 50,
        // then stops on an empty peek.
        while (true) {
            val batch = try {
                outbox.peek(QueueChannel.SOCKET, DRAIN_BATCH)
            } catch (e: Exception) {
                log.warn("socket queue read failed", e)
                return
            }
            if (batch.isEmpty()) return
            val sentIds = ArrayList<Long>(batch.size)
            for (item in batch) {
                // Stopping at the first refusal keeps order, since no later item is sent ahead of
                // an unsent one.
                if (!webSocket.send(item.body)) break
                sentIds.add(item.id)
            }
            if (sentIds.isNotEmpty()) {
                try {
                    // If this fails, the sent entries stay queued and the next drain peeks them
                    // again.
                    outbox.delete(sentIds)
                } catch (e: Exception) {
                    log.warn("socket queue delete failed", e)
                    return
                }
            }
            if (sentIds.size < batch.size) return // send failed; the socket is closing
        }
    }

    private fun handleOpen(gen: Long, webSocket: WebSocket) {
        try {
            val hello = synchronized(lock) {
                if (!isCurrent(gen, webSocket)) return
                opened = true
                helloJson
            }
            // 1) hello first, 2) then the queued items, 3) then the snapshot.
            webSocket.send(hello)
            synchronized(lock) {
                // Checked again because stop or start may have run while hello was being sent
                // without the lock.
                if (!isCurrent(gen, webSocket)) return
                drain(webSocket)
            }
            val snapshot = try {
                listener.snapshot()
            } catch (e: Exception) {
                log.warn("snapshot failed", e)
                null
            }
            if (snapshot != null) webSocket.send(snapshot)

            synchronized(lock) {
                // Checked again because the snapshot was sent without the lock.
                if (!isCurrent(gen, webSocket)) return
                // 4) flip `connected` only now, so no sendOrQueue event can overtake the drain
                connected = true
                connectedAtMs = clock.elapsedMs()
                authRejected = false
                heartbeat.reset(connectedAtMs)
                drain(webSocket) // pick up anything queued meanwhile
            }
            log.info("socket connected")
            publish()
        } catch (e: Exception) {
            log.warn("socket open handling failed", e)
            // Cancelling leads to onFailure, which reschedules the reconnect.
            webSocket.cancel()
        }
    }

    private fun handleMessage(gen: Long, webSocket: WebSocket, text: String) {
        // Only the staleness check holds the lock. Handling runs outside it because ack re-enters
        // sendOrQueue.
        synchronized(lock) { if (!isCurrent(gen, webSocket)) return }
        try {
            when (val m = ProtocolJson.parseIncoming(text)) {
                is Incoming.Push -> when (m.kind) {
                    "notification", "vibration" -> deliver(m)
                    else -> ack(m.opId, ok = false, error = "unsupported")
                }
                is Incoming.ConfigDesired -> deliverConfig(m)
                is Incoming.Error ->
                    log.warn("server error: ref_type=${m.refType} message=${m.message}")
                is Incoming.Unknown -> log.info("ignored message: type=${m.type}")
            }
        } catch (e: Exception) {
            log.warn("message handling failed", e)
        }
    }

    @Throws(JSONException::class)
    private fun deliver(push: Incoming.Push) {
        // A listener exception becomes a failure ack. A JSONException from ack reaches
        // handleMessage's catch.
        try {
            listener.onPush(push)
        } catch (e: Exception) {
            log.warn("push handling failed", e)
            ack(push.opId, ok = false, error = "internal error")
        }
    }

    @Throws(JSONException::class)
    private fun deliverConfig(config: Incoming.ConfigDesired) {
        try {
            // Returning false, which is the listener's default, rejects the config.
            if (!listener.onConfigDesired(config)) {
                ack(config.opId, ok = false, error = "collection config not supported yet")
            }
        } catch (e: Exception) {
            log.warn("config handling failed", e)
            ack(config.opId, ok = false, error = "internal error")
        }
    }

    private fun handleClosing(gen: Long, webSocket: WebSocket) {
        val current = synchronized(lock) { isCurrent(gen, webSocket) }
        if (!current) return
        try {
            // This answers the peer's close, and the socket is treated as dead right away. The
            // later onClosed then fails isCurrent because ws was cleared below.
            webSocket.close(1000, null)
        } catch (e: Exception) {
            log.warn("socket close failed", e)
        }
        handleDisconnect(gen, webSocket, null, null)
    }

    /**
     * Bookkeeping + reconnect scheduling once a socket is dead. [handshakeCode] is the HTTP
     * status of the failure response, if there was one.
     */
    private fun handleDisconnect(
        gen: Long,
        webSocket: WebSocket,
        handshakeCode: Int?,
        t: Throwable?,
    ) {
        synchronized(lock) {
            if (!isCurrent(gen, webSocket)) return
            val now = clock.elapsedMs()
            // This is zero when onOpen never completed, so failed handshakes never reset backoff.
            val sessionMs = if (connected) now - connectedAtMs else 0L
            ws = null
            opened = false
            connected = false
            // Only a *stable* session resets backoff; a connect-then-drop keeps escalating
            if (sessionMs >= settings.stableSessionMs) backoff.reset()
            if (handshakeCode == 401 || handshakeCode == 403) {
                authRejected = true // exposed via authFailed until the next successful open
                backoff.toMax() // back off to the maximum
            }
            // This is taken after any reset or toMax, so the wait reflects this disconnect.
            val wait = backoff.next()
            nextConnectAtMs = now + wait
            val cause = when {
                handshakeCode != null -> "handshake HTTP $handshakeCode"
                t != null -> t::class.java.simpleName
                else -> "closed"
            }
            log.info("socket disconnected ($cause), session ${sessionMs}ms, retry in ${wait}ms")
        }
        // Called outside the lock so the listener callback does not run under it.
        publish()
    }

    /**
     * Hand the listener the latest connected value exactly once after each change. Every caller
     * funnels through here, so the flip and its handoff can't split across threads: the drain
     * loop ends only once the reported value has caught up to the current one.
     */
    private fun publish() {
        // Only one thread runs the loop at a time. A caller that finds it running returns, and the
        // running loop reports that caller's change.
        synchronized(lock) {
            if (publishing) return
            publishing = true
        }
        while (true) {
            val target = synchronized(lock) {
                // Only the latest value is reported, so a flip and a flip back between reads
                // produce no call at all.
                if (connected == reported) {
                    publishing = false
                    return
                }
                reported = connected
                connected
            }
            try {
                // The listener is called outside the lock, so it may call back into this class.
                listener.onConnectionChanged(target)
            } catch (e: Exception) {
                log.warn("onConnectionChanged failed", e)
            }
        }
    }

    /**
     * Each instance is bound to one generation.
     */
    private inner class Callbacks(private val gen: Long) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = handleOpen(gen, webSocket)

        override fun onMessage(webSocket: WebSocket, text: String) = handleMessage(gen, webSocket, text)

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = handleClosing(gen, webSocket)

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
            handleDisconnect(gen, webSocket, null, null)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            handleDisconnect(gen, webSocket, response?.code, t)
    }

    private companion object {
        // Batch size for one drain round.
        const val DRAIN_BATCH = 100
    }
}
