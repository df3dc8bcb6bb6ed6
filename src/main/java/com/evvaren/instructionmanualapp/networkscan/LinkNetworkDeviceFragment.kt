/*
 * Shows a network device found by a scan and lets the user link it to one of their ownerships. The
 * device info travels as a JSON string in the fragment arguments. In onViewCreated the screen
 * fills the header, posts the device's details to an ownership search, and only then attaches the
 * list adapter. The adapter first shows the matching ownership IDs plus a "show more" row; tapping
 * that row switches it to every owned ownership. Tapping an ownership opens a confirmation dialog
 * whose callback hands the ownership and device to onLink.
 */
package com.evvaren.instructionmanualapp.networkscan

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.model.NetworkDeviceInfo
import com.evvaren.instructionmanualapp.model.NetworkScanDeviceInfo
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.model.OwnershipWithProduct
import com.evvaren.instructionmanualapp.ownerships.OwnershipListItemView
import java.util.Locale

class LinkNetworkDeviceFragment : Fragment() {

    companion object {
        private const val BUNDLE_NETWORK_SCAN_DEVICE_INFO = "networkScanDeviceInfo"

        /**
         * Stores the device as a JSON string so getNetworkScanDeviceInfo can rebuild it from the
         * arguments, which persist when the fragment is recreated.
         */
        fun newInstance(deviceInfo: NetworkScanDeviceInfo): LinkNetworkDeviceFragment {
            return LinkNetworkDeviceFragment().apply {
                arguments = Bundle().apply {
                    putString(
                        BUNDLE_NETWORK_SCAN_DEVICE_INFO,
                        SafeJSONObject.Builder(deviceInfo.json).toString()
                    )
                }
            }
        }
    }

    /**
     * Set by the host; while null, taps on the search button and confirmed links do nothing.
     */
    var onSearch: ((NetworkDeviceInfo) -> Unit)? = null
    var onLink: ((Ownership, NetworkDeviceInfo) -> Unit)? = null

    /**
     * Ownership IDs returned by the server search; an empty list means the adapter shows all owned
     * ownerships unfiltered.
     */
    var searchResults: List<Long> = listOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_link_network_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val networkScanDeviceInfo = getNetworkScanDeviceInfo()
        val deviceInfo = networkScanDeviceInfo.deviceInfo

        // Bitmap decoded from a bundled resource and passed to loadImage together with the scanned
        // icon.
        val defaultImage = BitmapFactory.decodeResource(
            context?.resources,
            R.drawable.networkscan_default_icon
        )

        CacheManager.loadImage(
            view.findViewById(R.id.device_icon),
            networkScanDeviceInfo.icon,
            defaultImage,
            null
        )
        view.findViewById<TextView>(R.id.device_name_text).text =
            resources.getString(R.string.network_scan_item_name, deviceInfo.name)
        view.findViewById<TextView>(R.id.model_name_text).text =
            resources.getString(R.string.network_scan_item_model_name, deviceInfo.modelNumber)
        view.findViewById<TextView>(R.id.manufacturer_text).text =
            resources.getString(R.string.network_scan_item_manufacturer, deviceInfo.manufacturer)

        view.findViewById<Button>(R.id.search_button).setOnClickListener {
            onSearch?.invoke(deviceInfo)
        }
        val listView = view.findViewById<ListView>(R.id.owned_list)

        // The list has no adapter until the search answers, so it stays empty meanwhile; results
        // are stored before the adapter is built because the adapter reads searchResults.
        searchOwnerships(deviceInfo) { results ->
            searchResults = results
            listView.adapter = ListAdapter()
        }
    }

    private fun searchOwnerships(
        deviceInfo: NetworkDeviceInfo,
        callback: (List<Long>) -> Unit
    ) {
        val payload = NetworkManager.Payload().also {
            // Strips colons and uppercases, e.g. "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
            val formatMacAddress =
                deviceInfo.macAddress.replace(":", "").uppercase(Locale.getDefault())
            it.put("mac_address", formatMacAddress)
            it.put("organization_name", deviceInfo.manufacturer)
            it.put("model_number", deviceInfo.modelNumber)
            it.put("name", deviceInfo.name)
        }
        NetworkManager.postRequestWithURL(
            ApplicationData.sharedInstance().apiOwnershipSearchByNetworkDeviceInfo(),
            payload
        ) { networkResponse ->
            if (networkResponse.ok()) {
                val json = networkResponse.getResultAsJson()
                if (json != null) {
                    // A missing "ownership_ids" array is treated as no matches.
                    callback(json.getJSONArray("ownership_ids")?.toLongList() ?: listOf())
                    return@postRequestWithURL
                }
            }
            // A failed request or a non-JSON body also yields an empty list, so the adapter falls
            // back to the full owned list.
            callback(listOf())
        }
    }

    /**
     * Precondition: the fragment must have been built with newInstance; without that argument this
     * throws.
     */
    private fun getNetworkScanDeviceInfo(): NetworkScanDeviceInfo {
        return this.arguments?.getString(BUNDLE_NETWORK_SCAN_DEVICE_INFO)?.let {
            NetworkScanDeviceInfo(SafeJSONObject(it))
        } ?: throw Exception()
    }

    /**
     * The ordinal of each value is the adapter's item view type, so the order of values must stay
     * stable.
     */
    enum class ViewType {
        OWNERSHIP,
        SHOW_MORE_ITEM,
        NO_OWNED
    }

    private inner class ListAdapter : BaseAdapter() {

        /**
         * Starts true so search matches are shown first; the "show more" row clears it and it
         * never returns to true.
         */
        private var filteredItems = true

        /**
         * Recomputed on every call, newest first after reversal, keeping only entries that are
         * owned and have a product.
         */
        private fun getOwnedOwnerships(): List<OwnershipWithProduct> {
            return OwnershipDataSet.dataSet().currentOwnerships().reversed().filter {
                it.ownership.status != Ownership.OWNERSHIP_STATUS_NOT_OWNED && it.product != null
            }
        }

        /**
         * Cases: no owned ownerships gives one placeholder row; no matches gives all owned rows;
         * while filtered, e.g. 2 matches give 3 rows, the last being "show more"; after "show
         * more", all owned rows.
         */
        override fun getCount(): Int {
            return if (getOwnedOwnerships().isEmpty()) {
                1
            } else if (searchResults.isEmpty()) {
                getOwnedOwnerships().size
            } else {
                if (filteredItems) {
                    1 + searchResults.size
                } else {
                    getOwnedOwnerships().size
                }
            }
        }

        override fun getItem(position: Int): OwnershipWithProduct {
            return if (searchResults.isEmpty()) {
                getOwnedOwnerships()[position]
            } else {
                if (filteredItems) {
                    // Looks each matched ID up in the local data set and asserts it is present.
                    OwnershipDataSet.dataSet().currentOwnershipWithProduct(searchResults[position])!!
                } else {
                    getOwnedOwnerships()[position]
                }
            }
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getViewTypeCount(): Int {
            // Equals the number of ViewType values (3), which keeps every ordinal returned by
            // getItemViewType within range.
            return ViewType.values().size
        }

        override fun getItemViewType(position: Int): Int {
            return viewType(position).ordinal
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return when (viewType(position)) {
                ViewType.OWNERSHIP -> viewOwnerShip(position, convertView)
                ViewType.SHOW_MORE_ITEM -> viewShowMoreItems(position, convertView)
                ViewType.NO_OWNED -> viewNoOwned(position, convertView)
            }
        }

        // While filtered by search results, the row after the last result is the "show more" row.
        private fun viewType(position: Int): ViewType = when {
            // Checked first, so the placeholder wins even when the search returned matches.
            getOwnedOwnerships().isEmpty() -> {
                ViewType.NO_OWNED
            }

            searchResults.isEmpty() -> {
                ViewType.OWNERSHIP
            }

            filteredItems && position == searchResults.size -> {
                ViewType.SHOW_MORE_ITEM
            }

            else -> {
                ViewType.OWNERSHIP
            }
        }

        private fun viewOwnerShip(position: Int, convertView: View?): View {

            val ownershipWithProduct = getItem(position)

            val ownership = ownershipWithProduct.ownership
            val product = ownershipWithProduct.product

            // Reuses a recycled row only when it has the right class, otherwise builds a new one.
            val ownershipView = if (convertView is OwnershipListItemView) {
                convertView
            } else {
                OwnershipListItemView(requireContext())
            }

            ownershipView.setOwnership(ownership, product)

            ownershipView.setOnClickListener {
                // Rows without a product ignore taps, and the tap is also dropped when no fragment
                // manager is available.
                if (product != null) {
                    ConfirmLinkDeviceFragment.showDialog(
                        fragmentManager ?: return@setOnClickListener,
                        product
                    ) {
                        // Rebuilds the device info from the arguments when the user confirms,
                        // rather than holding a copy from when the row was bound.
                        val networkScanDeviceInfo = getNetworkScanDeviceInfo()
                        onLink?.invoke(
                            ownership,
                            networkScanDeviceInfo.deviceInfo
                        )
                    }
                }
            }

            return ownershipView
        }

        private fun viewShowMoreItems(position: Int, convertView: View?): View {
            val view = convertView ?: LayoutInflater.from(context).inflate(
                R.layout.link_network_device_show_more_item_view,
                null
            )

            // Clearing the flag changes getCount, getItem and viewType to the full owned list;
            // refresh then redraws the rows.
            view.setOnClickListener {
                filteredItems = false
                refresh()
            }
            return view
        }

        private fun viewNoOwned(position: Int, convertView: View?): View {
            // A static placeholder row with no click handling.
            return convertView ?: LayoutInflater.from(context).inflate(
                R.layout.link_network_device_no_ownerships_view,
                null
            )
        }

        fun refresh() {
            notifyDataSetChanged()
        }
    }
}
