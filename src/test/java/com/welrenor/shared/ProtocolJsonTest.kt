/*
 * Checks the shared protocol's JSON builders and parser: how sample builders drop empty fields and
 * refuse bad input, how samples are wrapped into a batch, how incoming socket frames become
 * `Incoming` variants, and how `ClientEndpoint` accepts OAuth redirects. Most checks compare exact
 * JSON strings, so key order and which keys are left out are both part of what is asserted.
 */
package com.welrenor.shared

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolJsonTest {
    /**
     * Passes only when the block throws an `IllegalArgumentException`. A block that returns
     * normally gives a null exception, and one that throws another type fails the `is` check.
     */
    private fun rejects(block: () -> Unit) =
        assertTrue(runCatching(block).exceptionOrNull() is IllegalArgumentException)

    @Test
    fun phoneAndDesktopSamplesGoOutAsOneBatch() {
        // Two rows with every int array zero and `text_observable` all true, so the expected data
        // keeps only `n`.
        val idle = ProtocolJson.phoneInputSample(1_700_000_000, IntArray(2), BooleanArray(2) { true },
            IntArray(2), IntArray(2), IntArray(2))
        val busy = ProtocolJson.phoneInputSample(1_700_000_002, intArrayOf(1, 0), booleanArrayOf(true, false),
            intArrayOf(0, 1), intArrayOf(3, 0), intArrayOf(0, 0))
        // `foregroundSample` takes milliseconds, as the `.250` in its expected `t` shows. The null
        // last argument leaves no key in `data`.
        val window = ProtocolJson.foregroundSample(1_700_000_003_250, "switch", "Editor", null)
        val focus = ProtocolJson.textFocusSample(1_700_000_004_000, focused = false, edited = true)
        // `sampleBatch` wraps the sample strings under `samples`. The result is parsed back so
        // each entry can be checked by index.
        val batch = JSONObject(ProtocolJson.sampleBatch(listOf(idle, busy, window, focus))).getJSONArray("samples")

        assertEquals(4, batch.length())
        // All-zero arrays and an all-true text_observable are left out.
        assertEquals("""{"type":"phone_input","t":"2023-11-14T22:13:20.000Z","data":{"n":2}}""", batch.getJSONObject(0).toString())
        assertEquals("""{"n":2,"text":[1,0],"cleared":[0,1],"tap":[3,0],"text_observable":[true,false]}""",
            batch.getJSONObject(1).getJSONObject("data").toString())
        assertEquals("""{"type":"foreground","t":"2023-11-14T22:13:23.250Z","data":{"kind":"switch","app":"Editor"}}""",
            batch.getJSONObject(2).toString())
        assertEquals("""{"focused":false,"edited":true}""", batch.getJSONObject(3).getJSONObject("data").toString())
        // An empty list still yields the `samples` key with an empty array rather than an error.
        assertEquals("""{"samples":[]}""", ProtocolJson.sampleBatch(emptyList()))
    }

    @Test
    fun sampleBuildersRejectBrokenRows() {
        // Builds an n-row sample where every `text` entry equals `text` and every `tap` entry
        // equals `tap`. `observable` sets the boolean array's length, which matches n unless
        // given.
        fun phone(n: Int, text: Int = 0, tap: Int = 0, observable: Int = n) = ProtocolJson.phoneInputSample(
            0, IntArray(n) { text }, BooleanArray(observable) { true }, IntArray(n), IntArray(n) { tap }, IntArray(n))
        rejects { phone(0) }
        rejects { phone(61) }
        // The boolean array must have one entry per row.
        rejects { phone(3, observable = 2) }
        rejects { phone(3, text = 2) }
        rejects { phone(3, tap = -1) }
        assertEquals(60, JSONObject(phone(60, tap = 7)).getJSONObject("data").getInt("n"))
        rejects { ProtocolJson.foregroundSample(0, "focus", "Editor", null) }
        rejects { ProtocolJson.foregroundSample(0, "close", "", "title") }
        rejects { ProtocolJson.textFocusSample(0, focused = true, edited = false) }
        rejects { ProtocolJson.textFocusSample(0, focused = false, edited = null) }
        // A null `edited` is left out of `data`.
        assertEquals("""{"focused":true}""", JSONObject(ProtocolJson.textFocusSample(0, true, null)).getJSONObject("data").toString())
    }

    @Test
    fun incomingFramesAreParsedByType() {
        // Each case gives one frame and the exact `Incoming` value expected, so equality also
        // checks defaults for missing fields.
        fun parse(text: String) = ProtocolJson.parseIncoming(text)
        // Text that is not JSON, and an empty type, both give `Unknown` with no type.
        assertEquals(Incoming.Unknown(null), parse("not json"))
        assertEquals(Incoming.Unknown(null), parse("""{"type":""}"""))
        // `config-desired` without `op_id` and `config` falls back to `Unknown` with its type
        // kept.
        assertEquals(Incoming.Unknown("config-desired"), parse("""{"type":"config-desired","version":1}"""))
        // With `op_id` and `config` present, a missing version becomes 0 and a non-object config
        // becomes null.
        assertEquals(Incoming.ConfigDesired("c", 0, null), parse("""{"type":"config-desired","op_id":"c","config":[1]}"""))
        // A push without `kind` is not typed.
        assertEquals(Incoming.Unknown("push"), parse("""{"type":"push","op_id":"p"}"""))
        // A titled notification payload gives a `PushNotification`, whose `data` is kept as a JSON
        // string and whose body is null when absent. The whole payload is also kept as text.
        assertEquals(Incoming.Push("p", "notification", PushNotification("Hi", null, "self-report", """{"questions":["mood"]}"""),
            """{"title":"Hi","category":"self-report","data":{"questions":["mood"]}}"""),
            parse("""{"type":"push","op_id":"p","kind":"notification","payload":{"title":"Hi","category":"self-report","data":{"questions":["mood"]}}}"""))
        // A notification without a title keeps its payload but has no typed notification.
        assertEquals(Incoming.Push("p", "notification", null, """{"body":"b"}"""),
            parse("""{"type":"push","op_id":"p","kind":"notification","payload":{"body":"b"}}"""))
        // A payload that is not an object is kept as `"{}"`.
        assertEquals(Incoming.Push("p", "vibration", null, "{}"), parse("""{"type":"push","op_id":"p","kind":"vibration","payload":3}"""))
        // An `error` frame carries its message and `ref_type`.
        assertEquals(Incoming.Error("bad", "sample"), parse("""{"type":"error","message":"bad","ref_type":"sample"}"""))
        // A type the parser does not map comes back as `Unknown` with that type.
        assertEquals(Incoming.Unknown("pong"), parse("""{"type":"pong"}"""))
    }

    @Test
    fun oauthRedirectMustStayUnderTheServersCallbackPath() {
        // The base URL has a path prefix, so accepted redirects must sit under `/trial/`.
        val endpoint = ClientEndpoint("https://cloud.example/trial/")
        val ok = "https://cloud.example/trial/api/v1/agent/connections/abc/callback"
        assertTrue(endpoint.acceptsOAuthRedirect(ok))
        // The host is matched without regard to case, and an explicit 443 counts as the default
        // https port.
        assertTrue(endpoint.acceptsOAuthRedirect("https://CLOUD.example:443/trial/api/v1/agent/connections/abc/callback"))
        // Refused in order: plain http, a host with a longer suffix, another port, user info, a
        // query, a fragment, no base path, a wrong last segment, `..` segments both raw and
        // percent-encoded, and a space. Each URL is its own failure message.
        for (bad in listOf(
            "http://cloud.example/trial/api/v1/agent/connections/abc/callback",
            "https://cloud.example.evil/trial/api/v1/agent/connections/abc/callback",
            "https://cloud.example:8443/trial/api/v1/agent/connections/abc/callback",
            "https://user@cloud.example/trial/api/v1/agent/connections/abc/callback",
            "$ok?code=1", "$ok#frag",
            "https://cloud.example/api/v1/agent/connections/abc/callback",
            "https://cloud.example/trial/api/v1/agent/connections/abc/other",
            "https://cloud.example/trial/api/v1/agent/connections/../../../admin/callback",
            "https://cloud.example/trial/api/v1/agent/connections/%2e%2e/callback",
            "https://cloud.example/trial/api/v1/agent/connections/a b/callback",
        )) assertFalse(bad, endpoint.acceptsOAuthRedirect(bad))
    }
}
