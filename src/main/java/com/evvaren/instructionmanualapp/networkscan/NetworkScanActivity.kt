/*
 * Discovers devices on the connected Wi-Fi network and lists them, pairing each with a registered
 * ownership that has the same IP address. search() checks that Wi-Fi is associated, clears the
 * shared NetworkScanDataSet and switches the adapter to SCANNING. scan() then runs UPnP discovery,
 * then mDNS discovery, then a ping sweep, one after another. Each host found goes through
 * DeviceFound, which looks up its MAC and manufacturer and hands the result to the adapter.
 * Tapping a row opens product details for a linked ownership, or shows LinkNetworkDeviceFragment;
 * that fragment can link the device directly or via a ProductSearchActivity round trip.
 */
package com.evvaren.instructionmanualapp.networkscan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.ProductImageLoader
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.common.ProductDetailsActivityLauncher
import com.evvaren.instructionmanualapp.dataset.NetworkScanDataSet
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.model.NetworkDeviceInfo
import com.evvaren.instructionmanualapp.model.NetworkScanDeviceInfo
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.model.OwnershipUpdate
import com.evvaren.instructionmanualapp.model.OwnershipWithProduct
import com.evvaren.instructionmanualapp.model.ProductDetailsContext
import com.evvaren.instructionmanualapp.networkscan.NetworkScanActivity.DeviceListAdapter.ViewType.*
import com.evvaren.instructionmanualapp.productsearch.ProductSearchAction
import com.evvaren.instructionmanualapp.productsearch.ProductSearchActivity
import com.evvaren.instructionmanualapp.util.EventTracker
import com.evvaren.instructionmanualapp.util.Log

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob

class NetworkScanActivity : EventTracker.GATrackingAppCompatActivity() {
    companion object {
        /**
         * Request code for the product search started from the link fragment; onActivityResult
         * compares it against only the low 16 bits of the code it receives.
         */
        private const val REQCODE_PRODUCT_SEARCH = 0x01
        private const val TAG = "NetworkScanActivity"

        fun newIntent(context: Context) = Intent(context, NetworkScanActivity::class.java)
    }

    private lateinit var adapter: DeviceListAdapter
    /**
     * Parent job handed to every UpnpDiscovery and PingDiscovery that scan() creates; it is
     * cancelled in onDestroy.
     */
    private val job: CompletableJob = SupervisorJob()
    /**
     * Device the link fragment asked to find a product for. It is kept across the
     * ProductSearchActivity round trip, and onActivityResult clears it only when the result is
     * RESULT_OK.
     */
    var searchState: NetworkDeviceInfo? = null

    /**
     * Holds no device list of its own: row count and row kinds are computed on every call from
     * NetworkScanDataSet and scanState, so callers must notify after changing either.
     */
    class DeviceListAdapter(val context: Context,
                            val listener: Listener) : BaseAdapter() {
        interface Listener {
            fun onSearchStart()
            fun onDeviceClick(ownership: Ownership?, networkScanDeviceInfo: NetworkScanDeviceInfo)
        }

        enum class ScanState {
            READY,
            SCANNING,
            FINISHED
        }

        enum class ViewType {
            EMPTY,
            DESCRIPTION,
            DEVICE,
            LOADING,
            RESTART
        }

        /**
         * Built by refresh() from ownerships that carry network info. If two ownerships share an
         * IP, toMap keeps the later one.
         */
        var ownerships = mapOf<String?, OwnershipWithProduct>() // ipAddress to OwnershipWithProduct

        /**
         * Number of rows before the restart row in FINISHED: the device count, or 1 for the "no
         * entries" row. With 0 devices this gives 1, so getCount is 2 (EMPTY, RESTART); with 3
         * devices it gives 3, so getCount is 4.
         */
        private val emptyOffsetSize: Int
            get() = if (NetworkScanDataSet.count() > 0) NetworkScanDataSet.count() else 1

        private val noEntries: Boolean
            get() = (0 == NetworkScanDataSet.count())

        /**
         * Starts in FINISHED when the shared data set already holds devices when the adapter is
         * created, so they are shown without a new scan; otherwise it shows the description row.
         */
        var scanState = if (NetworkScanDataSet.count() == 0) ScanState.READY else ScanState.FINISHED

        /**
         * Maps a row position to its kind. With 3 devices: SCANNING gives DEVICE for 0–2 and
         * LOADING for 3; FINISHED gives DEVICE for 0–2 and RESTART for 3; READY gives DESCRIPTION
         * for its single row.
         */
        private fun viewType(position: Int): ViewType {
            return when (scanState) {
                ScanState.READY -> DESCRIPTION
                ScanState.SCANNING -> if (position < NetworkScanDataSet.count()) DEVICE else LOADING
                ScanState.FINISHED -> {
                    if (position < emptyOffsetSize) {
                        if (noEntries) EMPTY else DEVICE
                    } else {
                        RESTART
                    }
                }
            }
        }

        override fun getCount(): Int {
            return when (scanState) {
                ScanState.READY -> 1 // description
                ScanState.SCANNING -> 1 + NetworkScanDataSet.count() // device list + loading
                ScanState.FINISHED -> 1 + emptyOffsetSize // devices + restart button
            }
        }

        /**
         * Reports all five kinds so ListView recycles views separately per kind. Because of this,
         * getView can reuse aView without checking which layout it holds.
         */
        override fun getViewTypeCount(): Int {
            return ViewType.values().size
        }

        /**
         * Returns null when no devices are stored; otherwise it passes the position straight to
         * NetworkScanDataSet.
         */
        override fun getItem(position: Int): NetworkScanDeviceInfo? {
            return if (noEntries) null else NetworkScanDataSet.getData(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItemViewType(position: Int): Int {
            return viewType(position).ordinal
        }

        /**
         * Every branch reuses aView when given one and inflates its own layout otherwise. A
         * recycled view therefore keeps whatever the branch does not overwrite.
         */
        override fun getView(position: Int, aView: View?, parent: ViewGroup): View {
            val view = kotlin.run {
                val type = viewType(position)
                when (type) {
                    DESCRIPTION -> {
                        val v: View
                        if (null != aView) {
                            v = aView
                        } else {
                            val inflater = LayoutInflater.from(context)
                            v = inflater.inflate(R.layout.networkscan_describe_view, parent, false)
                        }
                        // Set on every bind, replacing any listener a recycled view carried.
                        v.findViewById<Button>(R.id.searchStartButton).setOnClickListener { listener.onSearchStart() }
                        v
                    }
                    EMPTY -> {
                        val v: View
                        if (null != aView) {
                            v = aView
                        } else {
                            val inflater = LayoutInflater.from(context)
                            v = inflater.inflate(R.layout.networkscan_no_entry_view, parent, false)
                        }
                        v
                    }
                    DEVICE -> {
                        val v: View
                        if (null != aView) {
                            v = aView
                        } else {
                            val inflater = LayoutInflater.from(context)
                            v = inflater.inflate(R.layout.networkscan_device_view, parent, false)
                        }
                        // Device data is read by position from the shared data set; the ownership
                        // is then found by the device's IP address.
                        val networkScanDeviceInfo = NetworkScanDataSet.getData(position)
                        val deviceInfo = networkScanDeviceInfo?.deviceInfo
                        val ownershipWithProduct = if (null != deviceInfo) {
                            ownerships.get(deviceInfo.ipAddress)
                        } else {
                            null
                        }
                        val product = ownershipWithProduct?.product

                        // Friendly Name
                        val name = ownershipWithProduct?.ownership?.name
                                ?: deviceInfo?.name ?: ""
                        // Each label prefers data from the linked ownership and its product, falls
                        // back to what the scan discovered, and ends with an empty string.
                        v.findViewById<TextView>(R.id.friendly_name_text).text = context.resources.getString(R.string.network_scan_item_name, name)

                        // Model Number
                        val modelNumber = product?.modelNumber
                                ?: networkScanDeviceInfo?.modelNumber ?: ""
                        v.findViewById<TextView>(R.id.model_number_text).text = context.resources.getString(R.string.network_scan_item_model_number, modelNumber)

                        // Model Name
                        val modelName = product?.name ?: deviceInfo?.modelNumber ?: ""
                        // With no linked product, the model name label falls back to the device
                        // info's modelNumber field.
                        v.findViewById<TextView>(R.id.model_name_text).text = context.resources.getString(R.string.network_scan_item_model_name, modelName)

                        // Manufacturer
                        val manufacturer = product?.manufacturer ?: deviceInfo?.manufacturer
                        ?: ""
                        v.findViewById<TextView>(R.id.manufacturer_text).text = context.resources.getString(R.string.network_scan_item_manufacturer, manufacturer)

                        // IP Address
                        val ipAddress = deviceInfo?.ipAddress ?: ""
                        v.findViewById<TextView>(R.id.host_address_text).text = context.resources.getString(R.string.network_scan_item_ip_address, ipAddress)

                        // MacAddress
                        val macAddress = deviceInfo?.macAddress ?: ""
                        v.findViewById<TextView>(R.id.mac_address_text).text = context.resources.getString(R.string.network_scan_item_mac_address, macAddress)

                        // Icon
                        val defaultIcon = BitmapFactory.decodeResource(context.resources, R.drawable.networkscan_default_icon)
                        val imageView = v.findViewById<ImageView>(R.id.icon)
                        val size = CacheManager.Size(imageView.width, imageView.height)
                        // A linked device shows its product image via ProductImageLoader, using
                        // the ownership's variation; an unlinked device shows the icon URL found
                        // by discovery through CacheManager.
                        if (null != ownershipWithProduct) {
                            val product = ownershipWithProduct.product
                            ProductImageLoader.loadImage(imageView, ownershipWithProduct.ownership, product, ownershipWithProduct.ownership.variationID, defaultIcon, size)
                        } else if (null != networkScanDeviceInfo) {
                            CacheManager.loadImage(imageView, networkScanDeviceInfo.icon, defaultIcon, size)
                        }

                        // Click
                        if (null != networkScanDeviceInfo) {
                            // Passes the ownership, or null when the device is unlinked;
                            // onDeviceClick uses that to choose between product details and the
                            // link fragment.
                            v.setOnClickListener { listener.onDeviceClick(ownershipWithProduct?.ownership, networkScanDeviceInfo) }
                        }

                        // Color
                        val to = product?.category?.let { Pair(it.color, Color.WHITE) }
                                ?: Pair(Color.TRANSPARENT, Color.BLACK)
                        // A product with a category gets the category colour behind white text;
                        // any other row gets a transparent background and black text. Every text
                        // view is recoloured, so a recycled row never keeps the previous row's
                        // colours.
                        val (bgColor, textColor) = to
                        v.findViewById<View>(R.id.scan_device_describe_view).setBackgroundColor(bgColor)
                        listOf(v.findViewById<TextView>(R.id.friendly_name_text),
                                v.findViewById<TextView>(R.id.model_number_text),
                                v.findViewById<TextView>(R.id.model_name_text),
                                v.findViewById<TextView>(R.id.manufacturer_text),
                                v.findViewById<TextView>(R.id.host_address_text),
                                v.findViewById<TextView>(R.id.mac_address_text)).forEach {
                            it.setTextColor(textColor)
                        }

                        v
                    }
                    LOADING -> {
                        val v: View
                        if (null != aView) {
                            v = aView
                        } else {
                            val inflater = LayoutInflater.from(context)
                            v = inflater.inflate(R.layout.networkscan_loading_view, parent, false)
                        }
                        v.findViewById<TextView>(R.id.loading_text_view).text = context.getString(R.string.network_scan_searching_message)
                        v
                    }
                    RESTART -> {
                        val v: View
                        if (null != aView) {
                            v = aView
                        } else {
                            val inflater = LayoutInflater.from(context)
                            v = inflater.inflate(R.layout.networkscan_restart_view, parent, false)
                        }
                        // The restart row starts another search; search() itself ignores the
                        // request while a scan is running.
                        v.findViewById<View>(R.id.scan_restart_view).setOnClickListener { listener.onSearchStart() }
                        v
                    }
                }
            }
            return view
        }

        /**
         * Rebuilds the IP-to-ownership map from the current ownerships and redraws the list. It
         * runs after every device is added, so the map is rebuilt once per device found.
         */
        fun refresh() {
            ownerships = OwnershipDataSet.dataSet().currentOwnerships().asSequence()
                    .mapNotNull {
                        it.ownership.networkInfo?.let { networkInfo ->
                            Pair(networkInfo.ipAddress, it)
                        }
                    }
                    .toMap()
            notifyDataSetChanged()
        }

        /**
         * Empties the shared data set before a new scan, so the new scan's rows replace the
         * earlier ones.
         */
        fun clearDevice() {
            NetworkScanDataSet.reset()
            refresh()
        }

        fun updateDevice(networkScanDeviceInfo: NetworkScanDeviceInfo) {
            // Stores the device under its IP address, then refreshes so the new row appears.
            NetworkScanDataSet.addData(networkScanDeviceInfo.deviceInfo.ipAddress, networkScanDeviceInfo)
            refresh()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_networkscan)

        adapter = DeviceListAdapter(this, object : DeviceListAdapter.Listener {
            override fun onSearchStart() {
                search()
            }

            override fun onDeviceClick(ownership: Ownership?, networkScanDeviceInfo: NetworkScanDeviceInfo) {
                if (null != ownership) {
                    // A linked device opens its product details. An unlinked one gets the link
                    // fragment added over the list in fragment_container; onBackPressed and the
                    // link callbacks remove it again.
                    ProductDetailsActivityLauncher(this@NetworkScanActivity).openWithOwnership(ownership, ProductDetailsContext.NetworkScan)
                } else {
                    val fragment = LinkNetworkDeviceFragment.newInstance(networkScanDeviceInfo)
                    supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit()
                }
            }
        })
        findViewById<ListView>(R.id.devices_list_view).adapter = adapter
        findViewById<ImageButton>(R.id.back_button).setOnClickListener { onBackPressed() }
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // The pull-to-refresh spinner is hidden at once, because the list's LOADING row shows
        // progress while the scan runs.
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = false
            search()
        }
        // Loads the ownership map before the first draw, so rows can be matched to ownerships.
        adapter.refresh()
    }

    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the ownership map on every return to the screen, so links made in other screens
        // show up.
        adapter.refresh()
    }

    /**
     * Back first closes an attached fragment, then the first one listed. With no fragment, leaving
     * during a scan needs YES in a confirmation dialog; in any other state the activity closes
     * directly.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.fragments.isEmpty()) {
            val state = adapter.scanState
            when (state) {
                DeviceListAdapter.ScanState.SCANNING -> {
                    val dialog = AlertDialogFragment()
                    dialog.setClickListener { alertDialog, id ->
                        alertDialog.dismiss()
                        if (id == AlertDialogFragment.BUTTON_ID_YES) {
                            super.onBackPressed()
                        }
                    }
                    dialog.show(supportFragmentManager,
                            getString(R.string.network_scan_confirm_title),
                            getString(R.string.network_scan_confirm_cancel),
                            AlertDialogFragment.BUTTON_ID_YES or AlertDialogFragment.BUTTON_ID_NO)
                }
                else -> super.onBackPressed()
            }
        } else {
            val fragment = supportFragmentManager.fragments.first()
            supportFragmentManager.beginTransaction().remove(fragment).commit()
        }
    }

    override fun onAttachFragment(fragment: Fragment) {
        when (fragment) {
            is LinkNetworkDeviceFragment -> {
                // Remembers the device and opens product search with its model number as the
                // query, or its name when the model number is empty. The chosen ownership arrives
                // later in onActivityResult.
                fragment.onSearch = {
                    searchState = it
                    val name = when {
                        it.modelNumber.isNotEmpty() -> it.modelNumber
                        it.name.isNotEmpty() -> it.name
                        else -> ""
                    }
                    val intent = ProductSearchActivity.newIntent(this, Ownership.OWNERSHIP_STATUS_OWNED, ProductSearchAction.REGISTER_OWNERSHIP, name)
                    startActivityForResult(intent, REQCODE_PRODUCT_SEARCH)
                }
                // Direct link: stores the device's JSON on the chosen ownership under
                // "network_device_info", redraws the list so the row shows as linked, and closes
                // the fragment.
                fragment.onLink = {ownership, networkDeviceInfo ->
                    OwnershipDataSet.dataSet().updateOwnershipWithJSONObject(ownership, "network_device_info", networkDeviceInfo.json)
                    adapter.refresh()
                    supportFragmentManager.beginTransaction().remove(fragment).commit()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Activity.RESULT_OK == resultCode) {
            // Masked to 16 bits because a request started through a fragment arrives with extra
            // bits set above the low 16.
            when (requestCode and 0xffff) {
                REQCODE_PRODUCT_SEARCH -> {
                    val fragments = supportFragmentManager.fragments
                    // Every attached fragment is removed, and the ownership update runs once per
                    // fragment. With no fragment attached, the update is skipped. A missing
                    // ownership id or an empty searchState skips only the update, not the removal.
                    for (fragment in fragments) {
                        supportFragmentManager.beginTransaction().remove(fragment).commit()
                        if (null != data) {
                            val resultData = ProductSearchActivity.getResult(data)
                            val ownershipId = resultData.ownershipId ?: continue
                            val state = searchState ?: continue
                            OwnershipDataSet.dataSet().updateOwnership(OwnershipUpdate.JSONObjectUpdate(ownershipId, "network_device_info", state.json))
                        }
                    }
                    // Cleared only after a successful result; a cancelled search leaves the
                    // previous device in place.
                    searchState = null
                    adapter.refresh()
                }
            }
        }
    }

    /**
     * Ignores repeated requests while a scan is running. A scan starts only when the supplicant
     * state is COMPLETED, meaning Wi-Fi association has finished.
     */
    private fun search() {
        if (adapter.scanState == DeviceListAdapter.ScanState.SCANNING) return
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val supplicantState = wifiManager.connectionInfo.supplicantState
        if (supplicantState == SupplicantState.COMPLETED) {
            adapter.clearDevice()
            adapter.scanState = DeviceListAdapter.ScanState.SCANNING
            adapter.notifyDataSetChanged()
            scan(wifiManager)
        } else {
            // Without an associated network, the list switches to FINISHED, showing the stored
            // rows or "no entries" plus the restart row, and a dialog explains why.
            adapter.scanState = DeviceListAdapter.ScanState.FINISHED
            adapter.notifyDataSetChanged()
            val dialog = AlertDialogFragment()
            dialog.setClickListener { alertDialog, _ ->
                alertDialog.dismiss()
                AlertDialogFragment.BUTTON_ID_OK
            }
            dialog.show(supportFragmentManager,
                    getString(R.string.network_scan_confirm_title),
                    getString(R.string.network_scan_unconnected_message),
                    AlertDialogFragment.BUTTON_ID_OK)
        }
    }

    /**
     * The three discoveries run in a fixed chain: UPnP's finish callback starts mDNS, and mDNS's
     * callback starts the ping sweep. Each host from UPnP or mDNS is pinged, and DeviceFound runs
     * 100 ms later; DeviceFound reads the MAC address for that IP.
     */
    private fun scan(wifiManager: WifiManager) {
        UpnpDiscovery(job).scan({ upnpDevice ->
            PingDiscovery(job).send(upnpDevice.hostAddress)
            Handler().postDelayed({
                DeviceFound(upnpDevice.hostAddress, upnpDevice.friendlyName ?: "", "uPnP",
                        upnpDevice.deviceType ?: "", upnpDevice.manufacturer ?: "",
                        upnpDevice.modelName ?: "", upnpDevice.modelNumber ?: "", upnpDevice.iconUrl
                        ?: "")
            }, 100)
        }, { upnpDevices ->
            Log.d(TAG, "Finish uPnP discovery ${upnpDevices?.size}")
            DnsServiceDiscovery.scan(applicationContext) { nsdServiceInfos ->
                Log.i(TAG, "Finish mDNS discovery ${nsdServiceInfos.size}")
                nsdServiceInfos.forEach {
                    PingDiscovery(job).send(it.host.hostAddress)
                    Handler().postDelayed({
                        DeviceFound(it.host.hostAddress, it.serviceName, "mDNS")
                    }, 100)
                }
                // Pings the network reached through wifiManager, then reads the responding hosts
                // from PingDiscovery.scan(). Those hosts are reported with their IP address as
                // their name.
                PingDiscovery(job).send(wifiManager) {
                    val set = PingDiscovery.scan()
                    Log.i(TAG, "Finish ping discovery ${set.size}")
                    set.forEach {
                        DeviceFound(it.ipAddress, it.ipAddress, "ping")
                    }
                    // FINISHED is set before refresh(), so the redraw replaces the loading row
                    // with the restart row. Devices whose manufacturer lookup answers later are
                    // still added through updateDevice.
                    adapter.scanState = DeviceListAdapter.ScanState.FINISHED
                    Toast.makeText(applicationContext, getString(R.string.network_scan_succeeded_message), Toast.LENGTH_LONG).show()
                    adapter.refresh()
                }
            }
        })
    }

    /**
     * Builds a device entry from one discovery hit; the MAC is an empty string when none is known
     * for the address. The entry is added only inside the manufacturer lookup's callback, so a
     * device appears only when that lookup returns a result.
     */
    private fun DeviceFound(address: String,
                            deviceName: String,
                            discovery: String,
                            deviceType: String = "",
                            organizationName: String = "",
                            modelName: String = "",
                            modelNumber: String = "",
                            icon: String = "") {
        val macAddress = PingDiscovery.getMacAddressFromIP(address) ?: ""
        Log.d(TAG, "Found $discovery: $address $macAddress")
        searchManufacturer(macAddress, organizationName) { manufacturer ->
            val networkDeviceInfo = NetworkDeviceInfo(address, deviceName, modelName, manufacturer, macAddress)
            val networkScanDeviceInfo = NetworkScanDeviceInfo(modelNumber, discovery, icon, deviceType, networkDeviceInfo)
            adapter.updateDevice(networkScanDeviceInfo)
        }
    }

    /**
     * Sends the MAC with its colons removed and upper-cased ("aa:bb:cc:dd:ee:ff" becomes
     * "AABBCCDDEEFF") plus any UPnP organization name. The callback gets the "manufacturer" string
     * and is not called when the response is not ok or has no JSON.
     */
    private fun searchManufacturer(macAddress: String, organizationName: String, callback: (String) -> Unit) {
        val payload = NetworkManager.Payload()
        val addr = macAddress.replace(":", "", false).uppercase()
        payload.put("mac_address", addr)
        payload.put("organization_name", organizationName)
        NetworkManager.postRequestWithURL(ApplicationData.sharedInstance().apiManufacturerSearchByMacAddress(), payload) { response ->
            if (response.ok()) {
                val result = response.getResultAsJson()
                if (null != result) {
                    callback(result.getStringOrBlank("manufacturer"))
                }
            }
        }
    }
}
