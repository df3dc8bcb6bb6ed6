/*
 * Finds hosts on the local Wi-Fi subnet by pinging every address in it, then reads the neighbour
 * table printed by `ip neigh show` to pair IPs with MAC addresses. The WifiManager overload of
 * `send` derives the subnet from the DHCP address and the interface prefix length, pings the
 * addresses in parallel groups, and calls back once every group finishes. WifiManager gives
 * addresses as little-endian ints, so `flip` and `getHostName` convert byte order.
 */
package com.evvaren.instructionmanualapp.networkscan

import android.net.wifi.WifiManager
import com.evvaren.instructionmanualapp.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.NetworkInterface
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class PingDiscovery(job: CompletableJob) {
    /**
     * Every coroutine is a child of the given job, so cancelling that job stops pings still in
     * flight.
     */
    val scope = CoroutineScope(Dispatchers.Default + job)

    data class PingDeviceInfo(val ipAddress: String, val macAddress: String)

    fun send(wifiManager: WifiManager, callback: (() -> Unit)) {
        scope.launch(Dispatchers.Main) {
            val ipOriginal = wifiManager.dhcpInfo.ipAddress

            // Stays 0 if no dotted four-part address is found, which makes the host-bit count 32,
            // later capped at 10.
            var bits: Short = 0
            NetworkInterface.getByInetAddress(InetAddress.getByName(getHostName(ipOriginal)))
                ?.interfaceAddresses?.forEach() {
                    if (it.address.hostAddress.split('.').size == 4) {
                        bits = it.networkPrefixLength
                    }
                }

            // Caps host bits at 10, so at most 1024 addresses are probed; a /24 prefix gives 8,
            // which is 256 addresses.
            val range = if ((32 - bits) <= 10) (32 - bits) else 10

            val minPing = flip(ipOriginal).and((-1).shl(range))
            val ips = mutableListOf<String?>()

            (0 until (2 shl (range - 1))).mapTo(ips) {
                // `2 shl (range - 1)` equals 2^range, and each offset is flipped back to
                // little-endian for formatting.
                if ((it % 256) > 0) getHostName(flip(it + minPing)) else null // Skips addresses ending in .0
            }

            // Grouping by the first three octets puts each /24 block in its own IO coroutine,
            // probed one address at a time, while the blocks run in parallel.
            ips.filterNotNull().groupBy { it.slice(0 until it.lastIndexOf('.')) }.values
                .map { ipGroup ->
                    async(Dispatchers.IO) {
                        ipGroup.forEach {
                            if (InetAddress.getByName(it).isReachable(50)) {
                                Log.d(TAG, "$it Reachable")
                            }
                        }
                    }
                }.map { it.await() }

            // Runs on Main only after every group has been awaited.
            callback()
        }
    }

    fun send(address: String) {
        scope.launch(Dispatchers.IO) {
            if (InetAddress.getByName(address).isReachable(100)) {
                Log.d(TAG, "$address Reachable")
            }
        }
    }


    companion object {
        const val TAG = "PingDiscovery"

        /**
         * Get IP and MAC addresses of all devices listed in the neighbour table
         */
        fun scan(): Set<PingDeviceInfo> {
            val reader = getReader()
            return reader.readLines().fold(mutableSetOf<PingDeviceInfo>()) { histItems, line ->
                val items = line.split(" +".toRegex())
                if (items.size >= 5) {
                    val ipTest = items[0]
                    val macTest = items[4]
                    Log.i(TAG, "line = $line")
                    // Drops IPv6 entries and lines whose fifth field is not MAC-shaped; the set
                    // removes duplicate pairs.
                    if (macTest.matches(Regex("..:..:..:..:..:..")) && ipTest.split('.').size == 4) {
                        histItems.add(PingDeviceInfo(ipTest, macTest))
                    }
                }
                histItems
            }.also { reader.close() }
        }


        fun getMacAddressFromIP(ipFinding: String): String? {
            val reader = getReader()
            reader.readLines().forEach {
                val items = it.split(" +".toRegex())
                if (items.size >= 5) {
                    val ipTest = items[0]
                    val macTest = items[4]
                    Log.i("DeviceDiscovery", "line = $it")
                    if (
                        macTest.matches(Regex("..:..:..:..:..:..")) &&
                        ipTest.equals(ipFinding, true)
                    ) {
                        reader.close()
                        return macTest
                    }
                }
            }
            reader.close()
            return null
        }

        /**
         * Get the reader for the ARP table
         */
        private fun getReader(): BufferedReader {
            val process = Runtime.getRuntime().exec("ip neigh show")
            // Waits for the command to exit before the output is read.
            process.waitFor()
            return BufferedReader(InputStreamReader(process.inputStream))
        }

        internal fun getHostName(ipAddress: Int): String {
            with(ipAddress) {
                return String.format("%d.%d.%d.%d", and(0xFF), (shr(8)) and 0xFF, (shr(16)) and 0xFF, (shr(24)) and 0xFF)
            }
        }

        /**
         * Reverses the four bytes, so calling it twice returns the original value.
         */
        internal fun flip(ipAddress: Int): Int =
            ((ipAddress shr 24) and 0xFF).or(
                ((ipAddress shr 16) and 0xFF).shl(8)
            ).or(
                ((ipAddress shr 8) and 0xFF).shl(16)
            ).or(
                (ipAddress and 0xFF).shl(24)
            )
    }

}
