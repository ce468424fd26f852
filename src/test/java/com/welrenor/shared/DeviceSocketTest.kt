/*
 * Drives DeviceSocket against a MockWebServer that upgrades to a WebSocket, records each frame the
 * client sends and acts as the peer. A FakeClock supplies both times, so the tests advance elapsed
 * time by hand and call tick to fire heartbeats and reconnects. The first test checks the send
 * order after connecting: hello, then queued outbox messages, then the state snapshot, then live
 * traffic and push acks. The second checks that a refused handshake waits the full maximum
 * backoff, and that a session lasting a minute resets it.
 */
package com.welrenor.shared

import com.welrenor.watch.core.WatchCollector
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceSocketTest {
    private val server = MockWebServer()
    private val frames = LinkedBlockingQueue<String>()
    @Volatile private var peer: WebSocket? = null
    /**
     * The server side keeps the open socket as peer, queues every text frame, and answers a close
     * with a close so the client's close completes.
     */
    private val serverSide = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            peer = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            frames.add(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }
    }
    /**
     * Elapsed time starts at 1_000 ms. The wall time is what the collector and the snapshot stamp.
     */
    private val clock = FakeClock(wall = 1_700_000_040_000L, elapsed = 1_000L)
    private val outbox = MemoryOutbox()
    private val connections = LinkedBlockingQueue<Boolean>()
    private val pushes = LinkedBlockingQueue<Incoming.Push>()
    /**
     * Assigned in init, after socket exists, because each of the two refers to the other.
     */
    private lateinit var collector: WatchCollector
    // Wired like CollectorService: the collector reports through the socket, the snapshot comes from
    // the collector, and the listener acks pushes. onConfigDesired keeps its default (reject).
    private val socket: DeviceSocket = DeviceSocket(OkHttpClient(), outbox, clock, object : DeviceSocket.Listener {
        override fun snapshot() = collector.stateSnapshot(clock.wall)
        override fun onPush(push: Incoming.Push) {
            pushes.add(push)
            socket.ack(push.opId, true)
        }
        override fun onConnectionChanged(connected: Boolean) {
            connections.add(connected)
        }
    })
    /**
     * Lazy, so the server URL is read on first use, which also starts the server.
     */
    private val config by lazy { ServerConfig(server.url("/").toString(), 9, "tok") }
    private val hello = ProtocolJson.hello("test-watch", null)

    init {
        collector = WatchCollector(outbox, socket)
    }

    @After
    fun tearDown() {
        socket.stop()
        server.shutdown()
    }

    /**
     * Waits up to 5 s for the next client frame and fails the test if none arrives.
     */
    private fun next(): JSONObject = JSONObject(frames.poll(5, TimeUnit.SECONDS) ?: error("no frame"))
    private fun upgrade() = MockResponse().withWebSocketUpgrade(serverSide)

    @Test
    fun helloThenQueuedMessagesThenSnapshotThenLiveTraffic() {
        server.enqueue(upgrade())
        assertEquals("ws://", config.wsUrl().take(5))
        // Disconnected: the collector's record and state change go to the outbox.
        collector.start(clock.wall, clock.elapsed, heartRate = true, steps = false)
        collector.onBattery(clock.wall, clock.elapsed, 80, charging = false)
        assertEquals(2, outbox.count(QueueChannel.SOCKET))
        // A store that refuses the config keeps the socket down.
        outbox.accepts = false
        socket.start(config, hello)
        outbox.accepts = true
        socket.tick()
        assertFalse(socket.isConnected)

        socket.start(config, hello)
        assertEquals(true, connections.poll(5, TimeUnit.SECONDS))
        val request = server.takeRequest()
        assertEquals("/api/v1/devices/ws", request.path)
        assertEquals("Bearer tok", request.getHeader("Authorization"))
        assertEquals("test-watch", next().getString("model"))
        // The two queued outbox messages follow hello in queue order. The snapshot then repeats
        // the battery state, and the outbox ends empty.
        assertEquals("heart_rate start start", brief(next().toString()))
        assertEquals("battery_pct=80 charging=false", brief(next().toString()))
        assertEquals("battery_pct=80 charging=false", brief(next().toString())) // the snapshot
        assertEquals(0, outbox.count())

        collector.onScreen(clock.wall, true) // connected: sent at once
        assertEquals("screen_on=true", brief(next().toString()))
        // 60 s of elapsed time makes the next tick send a heartbeat.
        clock.elapsed += 60_000
        socket.tick()
        assertEquals("heartbeat", next().getString("type"))

        val peer = peer!!
        peer.send("""{"type":"push","op_id":"p1","kind":"vibration","payload":{"duration_ms":200}}""")
        // The ack is the next frame the client sends after the push.
        assertEquals("""{"type":"ack","op_id":"p1","ok":true}""", next().toString())
        assertEquals("""{"duration_ms":200}""", pushes.poll(5, TimeUnit.SECONDS)?.payloadJson)
        // An unknown kind is refused with unsupported and never reaches onPush; the empty pushes
        // queue at the end confirms it.
        peer.send("""{"type":"push","op_id":"p2","kind":"reboot"}""")
        assertEquals("""{"type":"ack","op_id":"p2","ok":false,"error":"unsupported"}""", next().toString())
        // config-desired is refused by the listener's default.
        peer.send("""{"type":"config-desired","op_id":"c1","version":2,"config":{}}""")
        assertEquals("""{"type":"ack","op_id":"c1","ok":false,"error":"collection config not supported yet"}""",
            next().toString())
        assertTrue(pushes.isEmpty())
        assertEquals(0, outbox.count())
    }

    @Test
    fun rejectedHandshakeBacksOffToTheMaximumAndStableSessionsResetIt() {
        // Three responses are queued: the refusal, then one upgrade for each later connect.
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(upgrade())
        server.enqueue(upgrade())
        socket.start(config, hello)
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS))
        val deadline = System.nanoTime() + 5_000_000_000L
        // Polls for up to 5 s because authFailed is set asynchronously.
        while (!socket.authFailed && System.nanoTime() < deadline) Thread.sleep(10)
        assertTrue(socket.authFailed)
        // While the socket is down, sends go to the outbox.
        socket.sendOrQueue("""{"type":"note"}""")
        assertEquals(1, outbox.count(QueueChannel.SOCKET))

        // The retry waits the full maximum backoff (300 s).
        clock.elapsed += 299_999
        socket.tick()
        // One ms short of the maximum, so no request should arrive within 300 ms.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
        clock.elapsed += 1
        socket.tick()
        assertEquals(true, connections.poll(5, TimeUnit.SECONDS))
        assertFalse(socket.authFailed)
        // On reconnect, the queued note follows hello.
        assertEquals("hello", next().getString("type"))
        assertEquals("note", next().getString("type"))

        // A session that lasted a minute resets the backoff to its 1 s minimum.
        clock.elapsed += 60_000
        // The peer closes after 60 s of elapsed time.
        peer!!.close(1000, "bye")
        assertEquals(false, connections.poll(5, TimeUnit.SECONDS))
        // Consumes the request of the connection that just closed, so the check below sees only a
        // new one.
        server.takeRequest()
        // 999 ms is short of the 1 s minimum, so no request yet; one more ms brings the reconnect.
        clock.elapsed += 999
        socket.tick()
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
        clock.elapsed += 1
        socket.tick()
        assertEquals(true, connections.poll(5, TimeUnit.SECONDS))
    }
}
