package net.renvezo.homepodbridge

import java.net.InetAddress
import kotlin.jvm.JvmStatic

/**
 * An AirPlay (RAOP) receiver found by Discovery. RAOP services are named "<device id>@<name>",
 * the device id being the receiver's 12 hex digit hardware address.
 */
class Receiver private constructor(
    private val name: String,
    private val host: String,
    private val port: Int,
    private val deviceId: String,
) {
    /** The route id; SystemBridgeProvider accepts only ids with the "homepod-" prefix. */
    fun id(): String = "homepod-" + deviceId.replace(":", "").lowercase()
    fun name() = name
    fun host() = host
    fun port() = port
    /** The hardware address as AirPlay writes it, e.g. "AA:BB:CC:DD:EE:FF". */
    fun deviceId() = deviceId

    override fun equals(other: Any?) = other is Receiver && name == other.name && host == other.host &&
        port == other.port && deviceId == other.deviceId

    override fun hashCode() = ((name.hashCode() * 31 + host.hashCode()) * 31 + port) * 31 + deviceId.hashCode()

    override fun toString() = "Receiver[name=$name, host=$host, port=$port, deviceId=$deviceId]"

    companion object {
        private val SERVICE = Regex("([0-9A-Fa-f]{12})@(.+)")

        /**
         * Null for an address the sender cannot reach directly (not a private or link-local IPv4
         * literal), an invalid port, a service name without a device id, or a receiver whose TXT
         * record offers neither UDP transport nor uncompressed PCM ("tp" and "cn", when present).
         */
        @JvmStatic
        fun from(name: String, address: InetAddress, port: Int, attributes: Map<String, ByteArray?>): Receiver? {
            val host = address.hostAddress
            if (!LocalRoute.isLocalIpv4(host) || port !in 1..65535) return null
            val service = SERVICE.matchEntire(name) ?: return null
            if (!offers(attributes, "tp", "UDP") || !offers(attributes, "cn", "0")) return null
            val id = service.groupValues[1].uppercase().chunked(2).joinToString(":")
            return Receiver(service.groupValues[2], host!!, port, id)
        }

        @JvmStatic
        private fun offers(attributes: Map<String, ByteArray?>, key: String, value: String): Boolean {
            val listed = attributes[key] ?: return true
            return String(listed, Charsets.UTF_8).split(',').any { it.trim().equals(value, ignoreCase = true) }
        }
    }
}
