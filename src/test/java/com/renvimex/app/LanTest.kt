/*
 * Runs the bridge's LAN scan and HTTP JSON calls against a Python host process on port 19384. One
 * process is started for the whole class and stopped after it. The scan must find that host by its
 * device id. `requestJson` and `postJson` return JSON strings with ok, status, body or error
 * fields. The host echoes method, path, body and token inside body, so each test reads back what
 * the bridge actually sent.
 */
package com.renvimex.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.NetworkInterface

/** Scans and HTTP JSON against stubs/desktop_host.py, in the test network namespace (src/test/bin/java). */
@RunWith(RobolectricTestRunner::class)
class LanTest {
    companion object {
        private lateinit var host: Process

        /**
         * Starting the host once per class keeps every test on the same process and device id
         * 987654321.
         */
        @JvmStatic @BeforeClass
        fun startHost() { host = startDesktopHost("987654321") }

        /**
         * `waitFor` blocks until the process has exited, so its port is free before another class
         * starts a host.
         */
        @JvmStatic @AfterClass
        fun stopHost() { host.destroy(); host.waitFor() }
    }

    private val bridge = LaunchedApp().bridge
    private val url = "http://127.0.0.1:19384/api/session"

    @Test
    fun scanFindsTheDesktopHost() {
        // 1500 ms gives the separate process time to answer. Exactly one host must answer.
        val hosts = JSONArray(bridge.scanLanHosts(1500))
        assertEquals(1, hosts.length())
        val found = hosts.getJSONObject(0)
        assertEquals("987654321", found.getString("deviceId"))
        assertEquals(19384, found.getInt("port"))
        assertEquals(found.getString("ip"), found.getString("address"))
        // The reported ip must belong to a local network interface, because the host runs on this
        // machine.
        assertNotNull(NetworkInterface.getByInetAddress(InetAddress.getByName(found.getString("ip"))))
    }

    @Test
    fun requestJsonSendsBodyAndTokenAndReadsTheAnswer() {
        // The reply's body field is itself a JSON string and is parsed a second time below.
        val post = JSONObject(bridge.requestJson(url, "POST", """{"pin":"1234"}""", "secret-token"))
        assertTrue(post.getBoolean("ok"))
        assertEquals(200, post.getInt("status"))
        val got = JSONObject(post.getString("body"))
        assertEquals("POST", got.getString("method"))
        assertEquals("/api/session", got.getString("path"))
        assertEquals("""{"pin":"1234"}""", got.getString("body"))
        assertEquals("secret-token", got.getString("token"))

        // For GET, the bridge sends no body even when one is passed ("ignored" arrives as ""). An
        // empty token arrives as an empty token.
        val get = JSONObject(JSONObject(bridge.requestJson(url, "GET", "ignored", "")).getString("body"))
        assertEquals("GET", get.getString("method"))
        assertEquals("", get.getString("body"))
        assertEquals("", get.getString("token"))
    }

    @Test
    fun postJsonSendsGetForAnEmptyBodyOrTheGetMarker() {
        // `postJson` picks its method from the body. An empty body and the marker "__GET__" both
        // give GET, any other body gives POST.
        for (body in listOf("", "__GET__")) {
            assertEquals("GET", JSONObject(JSONObject(bridge.postJson(url, body)).getString("body")).getString("method"))
        }
        assertEquals("POST", JSONObject(JSONObject(bridge.postJson(url, "{}")).getString("body")).getString("method"))
    }

    @Test
    fun requestJsonRefusesBadRequestsAndReportsUnreachableHosts() {
        // Each invalid call must fail with ok false and this exact error text. The cases are a
        // non-HTTP scheme, a method other than GET or POST, and a token containing a line break.
        for ((result, error) in listOf(
            bridge.requestJson("ftp://127.0.0.1:19384/", "GET", "", "") to "Only HTTP(S) is supported",
            bridge.requestJson(url, "PUT", "{}", "") to "Only GET/POST is supported",
            bridge.requestJson(url, "GET", "", "token\nX-Injected: 1") to "Invalid account token",
        )) {
            assertFalse(result, JSONObject(result).getBoolean("ok"))
            assertEquals(error, JSONObject(result).getString("error"))
        }
        // Port 1 on loopback has no listener here. The failure must come back as ok false with
        // some error text, not as an exception.
        val unreachable = JSONObject(bridge.requestJson("http://127.0.0.1:1/", "GET", "", ""))
        assertFalse(unreachable.getBoolean("ok"))
        assertTrue(unreachable.getString("error").isNotEmpty())
    }
}
