/*
 * Finds UPnP devices by sending SSDP M-SEARCH requests for two search targets and keeping only
 * replies whose status line starts with "HTTP/1.1 200". For each such reply, parseHeader pulls out
 * LOCATION, and getDevice fetches it on the IO dispatcher and builds a UpnpDevice. New devices are
 * reported one at a time on the main thread. The whole set goes to the callback after both
 * searches finish. Work runs in a scope tied to the given job, so cancelling that job stops a
 * scan.
 */
package com.evvaren.instructionmanualapp.networkscan

import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.util.Log
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpnpDiscovery(job: CompletableJob) {

    companion object {
        private const val TAG = "UpnpDiscovery"
    }

    val scope = CoroutineScope(Dispatchers.Default + job)

    fun scan(foundDevice: (UpnpDevice) -> Unit, callback: (HashSet<UpnpDevice>?) -> Unit) {
        scope.launch(Dispatchers.Main) {
            val result = HashSet<UpnpDevice>()
            val service = SimpleServiceDiscovery()
            listOf("ssdp:all", "upnp:rootdevice").forEach { st ->
                service.scan(
                        SimpleServiceDiscovery.Method.M_SEARCH,
                        hashMapOf(
                                "MAN" to "\"ssdp:discover\"",
                                "MX" to "3",
                                "ST" to st
                        )).forEach { packet ->
                    val response = String(packet.data, 0, packet.length)
                    Log.d(TAG, response)
                    if(response.take(12).uppercase(Locale.ROOT) == "HTTP/1.1 200") {
                        withContext(Dispatchers.IO) {
                            try {
                                // A reply with no LOCATION header adds no device.
                                val location = parseHeader(response)["LOCATION"] ?: return@withContext
                                getDevice(packet.address.hostAddress, location)?.let {
                                    // The same device answering both searches is reported once,
                                    // based on UpnpDevice equality.
                                    if(result.contains(it)) return@let
                                    result.add(it)
                                    withContext(Dispatchers.Main) {
                                        foundDevice(it)
                                    }
                                }
                            } catch (e: Exception) { } // just skip bad devices
                        }
                    }
                }
            }
            callback(result)
        }
    }

    internal fun getDevice(hostAddress: String, url: String): UpnpDevice {
        NetworkManager.get(url).let {
            // A failed fetch still yields a device, built with an empty description.
            val xml = if(it.ok()) it.resultAsString else ""
            return UpnpDevice(hostAddress, extractBaseUrl(url) ?: "", xml)
        }
    }

    private fun extractBaseUrl(url: String): String? {
        try {
            URL(url).let {
                return "${it.protocol}://${it.authority}"
            }
        } catch (_: MalformedURLException) { }
        return null
    }

    internal fun parseHeader(response: String): Map<String, String> {
        return response.split("\r\n")
            .map { it.split(":", limit = 2) }
            .filter { it.count() == 2 }
            .map { Pair(it[0].trim().uppercase(Locale.ROOT), it[1].trim()) }
            .toMap()
    }

}
