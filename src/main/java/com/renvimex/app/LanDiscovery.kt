/*
 * Sends a UDP discovery query to the limited broadcast address and to every IPv4 broadcast address
 * of each up, non-loopback interface, then collects matching replies until a clamped deadline
 * passes or the host cap is reached. The result is returned as a JSON array string. A Wi-Fi
 * multicast lock is held during the scan where the platform allows it and is released in the
 * finally block. Any failure returns whatever replies were collected so far, which may be "[]".
 */
package com.renvimex.app

import android.content.Context
import android.net.wifi.WifiManager
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException

object LanDiscovery {
    private const val DISCOVERY_PORT = 19385
    private const val MAX_HOSTS = 256

    fun scan(context: Context, timeoutMs: Int): String {
        val found = linkedMapOf<String, JSONObject>()
        var multicastLock: WifiManager.MulticastLock? = null
        try {
            val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // The lock is not reference-counted, so the single release in the finally block frees
            // it however it was acquired.
            multicastLock = wifi?.createMulticastLock("renviMex:LAN")?.apply { setReferenceCounted(false) }
            try {
                // If acquiring the lock throws SecurityException, the scan still runs without the
                // lock.
                multicastLock?.acquire()
            } catch (_: SecurityException) {
            }

            DatagramSocket().use { socket ->
                socket.broadcast = true
                // A linked set drops interface broadcast addresses that repeat one already added.
                val targets = linkedSetOf<InetAddress>()
                targets += InetAddress.getByName("255.255.255.255")
                try {
                    val interfaces = NetworkInterface.getNetworkInterfaces()
                    while (interfaces != null && interfaces.hasMoreElements()) {
                        val network = interfaces.nextElement()
                        if (!network.isUp || network.isLoopback) continue
                        for (interfaceAddress in network.interfaceAddresses) {
                            val broadcast = interfaceAddress.broadcast
                            if (broadcast is Inet4Address) targets += broadcast
                        }
                    }
                } catch (_: Exception) {}
                // The timeout is clamped: 100 becomes 300 ms and 10000 becomes 4000 ms.
                val deadline = SystemClock.elapsedRealtime() + timeoutMs.coerceIn(300, 4000)
                val query = """{"magic":"IDESK_DISCOVER"}""".toByteArray()
                for (target in targets) {
                    try {
                        // Each send failure is ignored so the remaining targets still get the
                        // query.
                        socket.send(DatagramPacket(query, query.size, target, DISCOVERY_PORT))
                    } catch (_: Exception) {}
                }
                val buffer = ByteArray(4096)
                while (found.size < MAX_HOSTS) {
                    val remaining = deadline - SystemClock.elapsedRealtime()
                    if (remaining <= 0L) break
                    // The socket timeout is set from the remaining time so receive never waits
                    // past the deadline; it is at least 1 because a timeout of 0 means wait
                    // forever.
                    socket.soTimeout = remaining.toInt().coerceAtLeast(1)
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        break
                    }
                    // A completely filled buffer means the reply may have been truncated
                    if (packet.length == buffer.size) continue
                    try {
                        val text = String(packet.data, packet.offset, packet.length)
                        val item = JSONObject(text)
                        if (item.optString("magic") != "RENVIMEX_HOST") continue
                        val port = item.optInt("port", 19384)
                        if (port !in 1..65535) continue
                        // The packet's source address overwrites any "ip" or "address" values the
                        // reply carried.
                        val address = packet.address.hostAddress ?: continue
                        val id = item.optString("deviceId").trim()
                        // A non-empty id must be exactly nine digits, so "12345678" is rejected.
                        if (id.isNotEmpty() && !Regex("[0-9]{9}").matches(id)) continue
                        item.put("ip", address)
                        item.put("address", address)
                        item.put("port", port)
                        val key = id.ifEmpty { address }
                        // The first reply for each key is kept and later duplicates are ignored.
                        if (!found.containsKey(key)) found[key] = item
                    } catch (_: Exception) {}
                }
            }
        } catch (_: Exception) {
        } finally {
            try {
                if (multicastLock?.isHeld == true) multicastLock.release()
            } catch (_: RuntimeException) {
            }
        }
        // linkedMapOf keeps hosts in the order their first replies arrived.
        return JSONArray(found.values.toList()).toString()
    }
}
