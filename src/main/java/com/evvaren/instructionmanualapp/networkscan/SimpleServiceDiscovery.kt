/*
 * Sends an SSDP-style HTTP-over-UDP request to an address read from resources and collects every
 * datagram that comes back until the socket stays silent for four seconds. scan moves the work
 * onto the IO dispatcher, resolves each address and calls send. send builds the request text,
 * binds a reusable broadcast socket on the configured port, sends one packet and hands the same
 * socket to receive. For each address, any exception other than the receive timeout gives an empty
 * list.
 */
package com.evvaren.instructionmanualapp.networkscan

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.TorisetsuApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SimpleServiceDiscovery {
    companion object {
        private const val IPV4_SITE_LOCAL_ADDRESS =
            ""
        private const val IPV6_LINK_LOCAL_ADDRESS =
            ""
        private const val IPV6_SITE_LOCAL_ADDRESS =
            ""
        private const val IPV6_ORGANIZATION_LOCAL_ADDRESS =
            ""
        private const val IPV6_GLOBAL_ADDRESS =
            ""

        /**
         * A getter, so the resource is read from the application instance on every access; send
         * reads it three times.
         */
        private val PORT get() = TorisetsuApplication.getInstance().resources.getInteger(R.integer.ssdp_port)

        private const val TAG = "SimpleServiceDiscovery"
    }

    enum class Method(val value: String) {
        M_SEARCH("M-SEARCH"),
        NOTIFY("NOTIFY"),
    }

    suspend fun scan(
        method: Method,
        headers: Map<String, String>,
    ): List<DatagramPacket> {
        // The list holds one address; the loop appends each address's replies to packets in order.
        val addresses = listOf(TorisetsuApplication.getInstance().getString(R.string.ssdp_search_address))

        val packets = mutableListOf<DatagramPacket>()
        // Name resolution and blocking socket calls run on the IO dispatcher so the caller's
        // thread is not held.
        return withContext(Dispatchers.IO) {
            addresses.forEach {
                val address = InetAddress.getByName(it)
                val result = send(address, method, headers)
                packets.addAll(result)
            }
            packets
        }
    }

    private fun send(
        address: InetAddress,
        method: Method,
        headers: Map<String, String>,
    ): List<DatagramPacket> {
        // The request starts with a line such as "M-SEARCH * HTTP/1.1" and a HOST line with the
        // address and port. The caller's headers follow in map order, and an empty line ends the
        // header block.
        return StringBuilder().apply {
            writeLine("${method.value} * HTTP/1.1")
            writeLine("HOST: ${address.hostAddress}:$PORT")
            headers.forEach {
                writeLine("${it.key}: ${it.value}")
            }
            writeLine("")
        }.toString().let { message ->
            message.toByteArray(Charsets.ISO_8859_1)
        }.let {
            // Created unbound so that reuseAddress can be set before bind; use closes the socket
            // once receive returns.
            DatagramSocket(null).use { socket ->
                socket.reuseAddress = true
                socket.broadcast = true
                socket.bind(InetSocketAddress(PORT))

                DatagramPacket(it, 0, it.size, address, PORT).let { packet ->
                    try {
                        socket.send(packet)
                        receive(socket)
                    } catch (e: Exception) {
                        // An exception here discards any replies already gathered for this
                        // address.
                        emptyList<DatagramPacket>()
                    }
                }
            }
        }
    }

    /**
     * Ends each line with CRLF, as HTTP-style framing requires.
     */
    private fun StringBuilder.writeLine(text: String) {
        append("$text\r\n")
    }

    private fun receive(socket: DatagramSocket): List<DatagramPacket> {
        val packets = mutableListOf<DatagramPacket>()
        val timeout = 4000

        socket.soTimeout = timeout
        try {
            // soTimeout applies to each receive call, so the loop continues as long as each reply
            // arrives within 4000 ms of the previous one.
            while (true) {
                // Each packet gets its own buffer because the stored packets keep referencing it,
                // and a shared buffer would be overwritten by later replies.
                val packet = DatagramPacket(
                    ByteArray(socket.receiveBufferSize),
                    socket.receiveBufferSize,
                )
                socket.receive(packet)
                packets.add(packet)
            }
        } catch (e: SocketTimeoutException) {
            return packets.toList()
        }
    }
}
