/*
 * Checks which discovery replies `scanLanHosts` keeps, without a real host. `scanAnsweredWith`
 * binds the discovery port before the scan starts and waits for one query. It answers that query
 * with scripted replies and returns the bridge's parsed result. A reply is kept only if its magic,
 * device id and port pass, and only the first reply for each device id is kept.
 */
package com.renvimex.app

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import kotlin.concurrent.thread

/** LanDiscovery's rules for replies, with this test answering the scan's query on the discovery port. */
@RunWith(RobolectricTestRunner::class)
class LanDiscoveryTest {
    private val bridge = LaunchedApp().bridge

    /**
     * Binding 19385 before `scanLanHosts` runs means the scan's query cannot arrive before anyone
     * is listening. `use` closes the socket even when the scan or a parse fails.
     */
    private fun scanAnsweredWith(vararg replies: String): JSONArray = DatagramSocket(19385).use { socket ->
        val responder = thread {
            // The responder waits for exactly one query and sends every reply to its sender
            // address. `reply.length` counts characters, which equals the byte count because every
            // scripted reply is ASCII.
            val query = DatagramPacket(ByteArray(4096), 4096)
            socket.receive(query)
            for (reply in replies) socket.send(DatagramPacket(reply.toByteArray(), reply.length, query.socketAddress))
        }
        // Joining after the scan makes sure all replies were sent before the socket closes.
        JSONArray(bridge.scanLanHosts(300)).also { responder.join() }
    }

    @Test
    fun noHostGivesAnEmptyList() {
        // No socket answers on 19385 in this test, so after the 300 ms window the bridge returns
        // the literal "[]".
        assertEquals("[]", bridge.scanLanHosts(300))
    }

    @Test
    fun dropsInvalidRepliesAndKeepsTheFirstPerDevice() {
        // These are dropped: a wrong magic, port 70000 (above 65535) and the 8-digit id. The last
        // two replies share id 333333333.
        val hosts = scanAnsweredWith(
            """{"magic":"OTHER_HOST","deviceId":"111111111","port":19384}""",
            """{"magic":"RENVIMEX_HOST","deviceId":"222222222","port":70000}""",
            """{"magic":"RENVIMEX_HOST","deviceId":"12345678","port":19384}""",
            """{"magic":"RENVIMEX_HOST","deviceId":"333333333","port":19390,"ip":"192.0.2.1"}""",
            """{"magic":"RENVIMEX_HOST","deviceId":"333333333","port":19391}""",
        )
        assertEquals(1, hosts.length())
        val host = hosts.getJSONObject(0)
        assertEquals("333333333", host.getString("deviceId"))
        // Only the first reply for the shared id survives, so its port is 19390, not 19391.
        assertEquals(19390, host.getInt("port"))
        // The reply claimed ip 192.0.2.1. The bridge's output must still carry matching ip and
        // address fields.
        assertEquals(host.getString("address"), host.getString("ip"))
    }
}
