/*
 * Keeps the top tab lists and per-location tab states in two in-memory maps, keyed by the location
 * name string. The maps are filled from a JSON file on first use of the object. Each update method
 * changes a map and then rewrites the whole file through save. Lookups read only the maps and
 * never touch the file.
 */
package com.evvaren.instructionmanualapp.dataset

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.SafeJSONArray
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.model.TopTab
import com.evvaren.instructionmanualapp.model.TopTabState
import com.evvaren.instructionmanualapp.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.PrintWriter

object TopTabDataSet {

    private const val TAG = "TopTabDataSet"

    /**
     * Keys come from the server JSON as they are and are not checked against TabLocation.
     * Locations missing from the input keep their old lists. A null input still triggers a save.
     */
    fun updateTabGroups(tabGroups: SafeJSONObject?) {
        tabGroups?.forEachArray { location, jsonArray ->
            groupCache[location] = jsonArray.toList { TopTab.from(it) }
        }
        save()
    }

    enum class TabLocation(val locationName: String) {
        OWNERSHIPS("ownerships"),
        CHANNELS("channels"),
        NOTIFICATIONS("notifications"),
        SETTINGS("settings");
    }

    /**
     * SETTINGS is left out, so findTab and getNotificationTabs never look at it.
     */
    val ALL_MULTI_TAB_LOCATIONS = listOf(
        TabLocation.OWNERSHIPS,
        TabLocation.CHANNELS,
        TabLocation.NOTIFICATIONS,
    )

    data class LocationAndTab(
        val location: TabLocation,
        val tab: TopTab,
    )

    private val groupCache: MutableMap<String, List<TopTab>> = mutableMapOf()

    private val stateCache: MutableMap<String, TopTabState> = mutableMapOf()
    /**
     * This must stay below the two cache declarations. Initializers run in order, so load needs
     * both maps to exist before it fills them.
     */
    init {
        load()
    }

    fun clear() {
        groupCache.clear()
        stateCache.clear()

        save()
    }

    fun getTabGroup(location: TabLocation): List<TopTab>? =
        groupCache[location.locationName]

    /**
     * An unknown location counts as an empty list and gives 0. For example, notification tabs with
     * newCount 3 and 2 give 5, and other tab kinds add nothing.
     */
    fun getNewCount(location: TabLocation): Int =
        (groupCache[location.locationName] ?: listOf())
            .filterIsInstance<TopTab.Notification>().sumOf { it.newCount.toInt() }

    fun updateTabItems(location: TabLocation, items: List<TopTab>) {
        groupCache[location.locationName] = items

        save()
    }

    fun getTabState(location: TabLocation): TopTabState? =
        stateCache[location.locationName]

    fun updateTabState(location: TabLocation, state: TopTabState) {
        stateCache[location.locationName] = state

        save()
    }


    /**
     * Locations are searched in list order, so a name in both OWNERSHIPS and CHANNELS resolves to
     * OWNERSHIPS.
     */
    fun findTab(name: String): LocationAndTab? =
        ALL_MULTI_TAB_LOCATIONS.map { location ->
            val tab = (getTabGroup(location) ?: listOf())
                .firstOrNull { it.name == name }
            if (tab != null) {
                LocationAndTab(location, tab)
            } else {
                null
            }
        }.filterNotNull().firstOrNull()

    fun getNotificationTabs(): List<TopTab.Notification> =
        ALL_MULTI_TAB_LOCATIONS
            .mapNotNull { location ->
                getTabGroup(location)?.filterIsInstance<TopTab.Notification>()
            }.flatten()


    /**
     * If the file cannot be opened, the method returns without logging and both caches stay empty.
     * A parse error is logged, and entries read before the error are kept.
     */
    private fun load() {
        val file = try {
            FileInputStream(ApplicationData.sharedInstance().topTabDataPath())
        } catch (e: Exception) {
            return
        }

        try {
            val bytes = ByteArray(file.available())
            file.read(bytes)
            file.close()

            // The whole file is one JSON object holding "groups" and "states" objects, both keyed
            // by location name.
            val json = SafeJSONObject(String(bytes, Charsets.UTF_8))

            json.getJSONObject("groups")?.forEachArray { key, jsonArray ->
                groupCache[key] = jsonArray.toList { TopTab.from(it) }
            }
            json.getJSONObject("states")?.forEachObject { key, stateJson ->
                stateCache[key] = TopTabState(stateJson)
            }
        } catch (e: Exception) {
            Log.e(TAG, "load ", e)
        }
    }

    /**
     * The full state of both maps is rewritten every time. A write error is only logged, so the
     * in-memory maps still hold the change.
     */
    private fun save() {
        try {
            PrintWriter(
                BufferedWriter(FileWriter(File(ApplicationData.sharedInstance().topTabDataPath())))
            ).use { w ->
                w.write(SafeJSONObject.Builder()
                    .apply {
                        put(
                            "groups",
                            SafeJSONObject.Builder()
                                .apply {
                                    groupCache.forEach {
                                        put(it.key, SafeJSONArray.Builder().putIter(it.value) { tab -> tab.json }.build())
                                    }
                                }.build()
                        )
                        put(
                            "states",
                            SafeJSONObject.Builder()
                                .apply {
                                    stateCache.forEach { put(it.key, it.value.json) }
                                }.build()
                        )
                    }
                    .toString())
            }
        } catch (e: Exception) {
            Log.e(TAG, "save ", e)
        }
    }
}
