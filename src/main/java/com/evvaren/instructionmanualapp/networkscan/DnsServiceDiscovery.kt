/*
 * Finds DNS-SD services on the local network in two timed stages and hands one combined list to
 * the caller on the main thread. The first stage browses the service-type enumeration query for
 * 1000 ms to learn which service types are advertised. The second stage then browses each of those
 * types in turn for 500 ms, resolving every instance it finds. Each browse ends through its
 * listener's stop or failure callback, which passes on whatever was gathered so far. The chain
 * therefore keeps going even when one step fails.
 */
package com.evvaren.instructionmanualapp.networkscan

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.evvaren.instructionmanualapp.util.Log

object DnsServiceDiscovery {
    private const val TAG = "DnsServiceDiscovery"
    /**
     * A browse for this type yields one entry per service type in use on the network, not one per
     * device.
     */
    private const val SERVICE_TYPE_FOR_COLLECTING_SERVICE = "_services._dns-sd._udp"

    @SuppressLint("ObsoleteSdkInt")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    fun scan(context: Context, onComplete: (deviceList:List<NsdServiceInfo>) -> Unit) {
        // NsdManager exists only from API 16. On older devices onComplete runs at once, on the
        // caller's thread, with an empty list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
            scanServices(nsdManager) { serviceList ->
                loopScanDevices(nsdManager, serviceList) { deviceList ->
                    Handler(Looper.getMainLooper()).post {
                        onComplete(deviceList)
                    }
                }
            }
        } else {
            onComplete(emptyList())
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun scanServices(nsdManager: NsdManager, callback: (serviceList:List<NsdServiceInfo>)-> Unit) {
        val serviceList = mutableListOf<NsdServiceInfo>()
        nsdManager.discoverServices(
            SERVICE_TYPE_FOR_COLLECTING_SERVICE,
            NsdManager.PROTOCOL_DNS_SD,
            object: NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(serviceType: String) {
                    Log.d(TAG, "onDiscoveryStarted serviceType=${serviceType}")
                    // The no-argument Handler binds to the looper of the thread running this
                    // callback. Stopping after 1000 ms bounds the type-collection window, and
                    // onDiscoveryStopped then passes the list on.
                    val handler = Handler()
                    handler.postDelayed({
                        nsdManager.stopServiceDiscovery(this)
                    }, 1000)
                }

                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                    Log.d(TAG, "onStartDiscoveryFailed serviceType=${serviceType}")
                    // Passing the list on even when discovery fails to start lets the second stage
                    // run. With no types found, it completes at once with an empty result.
                    callback(serviceList)
                }

                override fun onDiscoveryStopped(serviceType: String) {
                    Log.d(TAG, "onDiscoveryStopped serviceType=${serviceType}")
                    callback(serviceList)
                }

                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                    Log.d(TAG, "onStopDiscoveryFailed serviceType=${serviceType}")
                    callback(serviceList)
                }

                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    Log.d(TAG, "onServiceFound serviceName=${serviceInfo.serviceName} serviceType=${serviceInfo.serviceType}")
                    // Each entry found here describes a service type; it is used as input for the
                    // per-type browse.
                    serviceList.add(serviceInfo)
                }

                override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                    Log.d(TAG, "onServiceLost serviceName=${serviceInfo.serviceName} serviceType=${serviceInfo.serviceType}")
                }
            }
        )
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private tailrec fun loopScanDevices(nsdManager: NsdManager, services: List<NsdServiceInfo>, deviceList: List<NsdServiceInfo> = emptyList(), callback: (deviceList:List<NsdServiceInfo>)-> Unit) {
        // Types are browsed strictly one after another. The recursive call happens inside
        // scanDevices' callback, so the next browse starts only when the previous one has ended.
        // For example, three types take three 500 ms windows, and their results are concatenated
        // in that order. An empty list, including the case where stage one found nothing, returns
        // the accumulated devices at once.
        if (services.isEmpty()) {
            callback(deviceList)
        } else {
             scanDevices(nsdManager, services.first()) { list ->
                loopScanDevices(nsdManager, services.drop(1), deviceList + list, callback)
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun scanDevices(nsdManager: NsdManager, service: NsdServiceInfo, callback: (deviceList:List<NsdServiceInfo>)-> Unit) {
        // Filled asynchronously by the resolve callbacks started in onServiceFound.
        val deviceList = mutableListOf<NsdServiceInfo>()
        val discoveryListener = object: NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                Log.d(TAG, "onDiscoveryStarted serviceType=${serviceType}")
                val handler = Handler()
                // Each type gets a 500 ms browse window before discovery is stopped and the
                // collected devices are handed back.
                handler.postDelayed({
                    nsdManager.stopServiceDiscovery(this)
                }, 500)
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.d(TAG, "onStartDiscoveryFailed serviceType=${serviceType}")
                callback(deviceList)
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Log.d(TAG, "onDiscoveryStopped serviceType=${serviceType}")
                callback(deviceList)
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.d(TAG, "onStopDiscoveryFailed serviceType=${serviceType}")
                callback(deviceList)
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                Log.d(TAG, "onServiceFound serviceName=${serviceInfo.serviceName} serviceType=${serviceInfo.serviceType}")
                // The resolved info carries host and port details when resolution succeeds. If
                // resolveDevice yields null, the bare discovered entry is kept so the device still
                // appears in the list.
                resolveDevice(nsdManager, serviceInfo) {
                    if(it != null) {
                        deviceList.add(it)
                    } else {
                        deviceList.add(serviceInfo)
                    }
                }
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                Log.d(TAG, "onServiceLost serviceName=${serviceInfo.serviceName} serviceType=${serviceInfo.serviceType}")
            }
        }

        // Builds a browsable type from an enumeration entry, whose name holds the first label and
        // whose type holds the protocol and domain. For example, name "_http" and type
        // "_tcp.local." give "_tcp" after the split, so the result is "_http._tcp".
        val serviceType = "${service.serviceName}.${service.serviceType.split(".local")[0]}"
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    internal fun resolveDevice(nsdManager: NsdManager, device: NsdServiceInfo, callback: (resolvedDevice:NsdServiceInfo?) -> Unit) {
        Log.d(TAG, "resolveDevice...")
        nsdManager.resolveService(
            device,
            object: NsdManager.ResolveListener {
                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    Log.d(TAG, "onServiceResolved serviceName=${serviceInfo.serviceName} serviceType=${serviceInfo.serviceType}")
                    // Success passes the resolved info straight on.
                    callback(serviceInfo)
                }

                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int){
                    Log.d(TAG, "onResolveFailed serviceName=${serviceInfo.serviceName} serviceType=${serviceInfo.serviceType} error=${errorCode}")
                    // When resolution fails, the info is passed on if it still has both a
                    // host and a name. Otherwise the callback receives null.
                    if (serviceInfo.host != null && serviceInfo.serviceName != null) {
                        callback(serviceInfo)
                    } else {
                        callback(null)
                    }
                }
            }
        )
    }
}
