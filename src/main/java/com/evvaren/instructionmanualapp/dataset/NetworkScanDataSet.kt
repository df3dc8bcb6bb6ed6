/*
 * Keeps a list of scanned network devices as one JSON object in memory and persists it to a fixed
 * file. init loads the file on first access. addData appends a device unless one with the same IP
 * address is already stored, then saves. count and getData read entries by index. Until data is
 * loaded or added, dataSet is null and the reads report no devices.
 */
package com.evvaren.instructionmanualapp.dataset

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.SafeJSONArray
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.model.NetworkScanDeviceInfo
import com.evvaren.instructionmanualapp.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream

object NetworkScanDataSet {
    private const val TAG = "NetworkScanDataSet"

    /**
     * The path is resolved once, when the object is first used.
     */
    private val dataPath = ApplicationData.sharedInstance().networkScanDataPath()
    private var dataSet: SafeJSONObject? = null

    fun load() {
        dataSet = try {
            FileInputStream(dataPath).use {
                SafeJSONObject(String(it.readBytes()))
            }
        } catch (e: Exception) {
            // The early return skips the assignment, so a failed load keeps the previous dataSet.
            Log.e(TAG, "Failed to load network scan data", e)
            return
        }
    }

    fun save() {
        try {
            FileOutputStream(dataPath).use {
                it.write(SafeJSONObject.Builder(dataSet).toString().toByteArray())
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save network scan data", e)
        }
    }

    fun addData(address: String, data: NetworkScanDeviceInfo) {
        val devices = dataSet?.getJSONArray("scan_devices")
        val deviceCount = devices?.length() ?: 0
        for (i in 0 until deviceCount) {
            val deviceInfo = devices?.getJSONObject(i)
            val deviceData = deviceInfo?.getJSONObject("network_device_info")
            // Duplicates are detected only through ip_address inside network_device_info; a match
            // leaves both memory and file unchanged.
            if (deviceData?.getStringOrBlank("ip_address") == address) {
                return
            }
        }
        // A new object is built from the old one and swapped in, rather than changing the stored
        // JSON in place.
        val dataSet = SafeJSONObject.Builder(dataSet)
        val devicesData = SafeJSONArray.Builder(devices)
        devicesData.put(data.json)
        dataSet.put("scan_devices", devicesData.build())
        this.dataSet = dataSet.build()
        save()
    }

    fun count(): Int {
        return dataSet?.getJSONArray("scan_devices")?.length() ?: 0
    }

    fun getData(idx: Int): NetworkScanDeviceInfo? {
        return dataSet?.getJSONArray("scan_devices")?.getJSONObject(idx)?.let { NetworkScanDeviceInfo(it) }
    }

    fun reset() {
        // Saving right after clearing truncates and rewrites the file, so earlier devices are gone
        // on the next load too.
        dataSet = null
        save()
    }

    init {
        load()
    }
}
