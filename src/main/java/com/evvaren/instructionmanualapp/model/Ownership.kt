/*
 * Models one owned or wished-for product record read from a SafeJSONObject, taking every field
 * once at construction with per-key defaults. The raw status string is mapped through Status.from
 * to a Status object that carries its label and icon resource ids. The UI helpers turn those ids
 * into localized text and selection items through a Context. deleteOwnershipNetworkInfo hands this
 * ownership to the OwnershipDataSet singleton with an empty network_device_info object and returns
 * the Ownership it gives back.
 */
package com.evvaren.instructionmanualapp.model

import android.content.Context
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.common.ValueSelectActivity
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet

class Ownership(val json: SafeJSONObject) {

    companion object {
        private const val TAG = "Ownership"

        val OWNERSHIP_STATUS_NOT_OWNED = Status.NotOwned
        val OWNERSHIP_STATUS_OWNED = Status.Owned
        val OWNERSHIP_STATUS_OWNED_FAMILY = Status.OwnedFamily
        val OWNERSHIP_STATUS_APART_EQUIPMENT = Status.ApartEquipment
        val OWNERSHIP_STATUS_RENTAL = Status.Rental
        val OWNERSHIP_STATUS_OFFICE_EQUIPMENT = Status.OfficeEquipment
        val OWNERSHIP_STATUS_DISCARDED = Status.Discarded
        val OWNERSHIP_STATUS_CHOICES: List<Status> = listOf(
                OWNERSHIP_STATUS_NOT_OWNED,
                OWNERSHIP_STATUS_OWNED,
                OWNERSHIP_STATUS_OWNED_FAMILY,
                OWNERSHIP_STATUS_APART_EQUIPMENT,
                OWNERSHIP_STATUS_RENTAL,
                OWNERSHIP_STATUS_OFFICE_EQUIPMENT,
                OWNERSHIP_STATUS_DISCARDED
        )

        val OWNERSHIP_PROGRESS_PROCESSING = "processing"
        val OWNERSHIP_PROGRESS_CANDIDATES = "candidates"
        val OWNERSHIP_PROGRESS_NOT_FOUND = "not_found"

        private val TAX_INCLUDED_LABEL = R.string.ownership_tax_included_label
        private val TAX_EXCLUDED_LABEL = R.string.ownership_tax_excluded_label
    }

    /**
     * Holds the seven known statuses in the same order as OWNERSHIP_STATUS_CHOICES; Others is
     * never added, so statusSelectionItems cannot offer an unknown status back to the user.
     */
    private var statusSelections: List<Status> = ArrayList<Status>().apply {
            add(OWNERSHIP_STATUS_NOT_OWNED)
            add(OWNERSHIP_STATUS_OWNED)
            add(OWNERSHIP_STATUS_OWNED_FAMILY)
            add(OWNERSHIP_STATUS_APART_EQUIPMENT)
            add(OWNERSHIP_STATUS_RENTAL)
            add(OWNERSHIP_STATUS_OFFICE_EQUIPMENT)
            add(OWNERSHIP_STATUS_DISCARDED)
    }

    val ownershipId = json.getLongOrZero("id")
    val name = json.getStringOrBlank("name")
    val productId = json.getLongOrZero("product_id")
    /**
     * Stays null when the candidates array is absent, unlike bookmarks, which falls back to an
     * empty list.
     */
    val candidates = json.getJSONArray("candidates")?.toList { Candidate(it) }
    val keyword = json.getStringOrBlank("keyword")
    val color = json.getColorOrNull("color")
    val variationID = json.getLongOrZero("variation_id")
    val progress = json.getStringOrBlank("progress")
    val progressMessage = json.getStringOrBlank("progress_message")
    /**
     * Never null: a blank or unrecognised string, say lent, becomes an Others status holding that
     * same string.
     */
    val status = Status.from(json.getStringOrBlank("status"))
    private val properties = json.getStringOrBlank("properties")
    /**
     * Nullable rather than zero-defaulted, so an unset price can be told apart from a price of
     * zero.
     */
    val purchasedPrice = json.getLongOrNull("purchased_price")
    val purchasedCurrency = json.getStringOrBlank("purchased_currency")
    val taxIncluded = json.getBooleanOrFalse("tax_included")
    val purchasedOn = json.getDateOrNull("purchased_on")
    val discardedOn = json.getDateOrNull("discarded_on")
    val warrantUntil = json.getDateOrNull("warrant_until")
    val registeredOn = json.getDateOrNull("registered_on")
    val registeredAt = json.getDateTimeOrNull("registered_at")
    val bookmarks = json.getJSONArray("bookmarks")?.toList { OwnershipBookmark(it) } ?: listOf()
    val photos = json.getJSONArray("photos")
    val contents = json.getJSONArray("contents")?.toList { ProductContent(it) }
    val note = json.getStringOrBlank("note")
    /**
     * Null when either the linkage object or its origin key is missing.
     */
    val linkageOrigin = json.getJSONObject("linkage")?.getStringOrNull("origin")
    val smkl = json.getStringOrNull("smkl")
    val line = json.getStringOrNull("line")
    val icons = json.getJSONArray("icons")
    // An empty object is what deleteOwnershipNetworkInfo leaves: no device is linked.
    val networkInfo = json.getJSONObject("network_device_info")?.takeIf { it.has("ip_address") }?.let {NetworkDeviceInfo(it)}

    /**
     * Unlinks the network device; the change goes to the server with the next home API call.
     */
    fun deleteOwnershipNetworkInfo(): Ownership = OwnershipDataSet.dataSet()
        .updateOwnershipWithJSONObject(this, "network_device_info", SafeJSONObject.Builder().build())

    fun isDiscarded(): Boolean {
        // Compares through Status.equals, which matches on value rather than identity.
        return OWNERSHIP_STATUS_DISCARDED == this.status
    }

    fun isInWishList(): Boolean {
        return this.status == OWNERSHIP_STATUS_NOT_OWNED
    }

    /**
     * Returns 0 for an unrecognised status, since Others carries no icon.
     */
    fun statusIconResId(): Int = status.icon

    fun statusSelectionItems(context: Context): ArrayList<ValueSelectActivity.Item> {
        val result = ArrayList<ValueSelectActivity.Item>()
        for (status in statusSelections) {
            // Each item pairs the server-side status string with its localized label and icon
            // resource.
            result.add(ValueSelectActivity.Item(status.value, context.getString(status.label), status.icon))
        }

        return result
    }

    fun taxIncludedString(context: Context): String {
        return context.resources.getString(if (this.taxIncluded) TAX_INCLUDED_LABEL else TAX_EXCLUDED_LABEL)
    }

    fun statusString(context: Context): String {
        // Others is built with label 0, so an unrecognised status such as lent is shown as the raw
        // string lent instead of a resource lookup.
        return if (status.label == 0) {
            status.value
        } else {
            context.getString(status.label)
        }
    }

    /**
     * Each subclass binds a server status string to a string resource and a drawable resource;
     * equality is by value alone.
     */
    sealed class Status(var value: String, var label: Int, var icon: Int) {

        companion object {
            fun from(value: String): Status {
                // Checks each known object's value in turn; the first match wins and anything else
                // falls through to a fresh Others.
                return when (value) {
                    Owned.value -> Owned
                    NotOwned.value -> NotOwned
                    OwnedFamily.value -> OwnedFamily
                    ApartEquipment.value -> ApartEquipment
                    Rental.value -> Rental
                    OfficeEquipment.value -> OfficeEquipment
                    Discarded.value -> Discarded
                    else -> Others(value)
                }
            }
        }

        /**
         * For Owned this yields ownerships/status_owned; for Others it embeds whatever raw string
         * was received.
         */
        val tabName: String get() {
            return "ownerships/status_" + value
        }

        /**
         * Same suffix as tabName without the ownerships/ prefix, e.g. status_discarded for
         * Discarded.
         */
        val statusName: String get() {
            return "status_" + value
        }

        override fun equals(other: Any?): Boolean {
            // Two Others built from the same string are therefore equal, as is any Status whose
            // value matches a known object's.
            return (other is Status) && (this.value == other.value)
        }

        object Owned : Status("owned", R.string.ownership_owned_status_label, R.drawable.ownershipdetailsview_use)
        object NotOwned : Status("not_owned", R.string.ownership_not_owned_status_label, R.drawable.ownershipdetailsview_wishlist)
        object OwnedFamily : Status("owned_family", R.string.ownership_owned_family_status_label, R.drawable.ownershipdetailsview_family)
        object ApartEquipment : Status("apart_equipment", R.string.ownership_apartment_equipped_status_label, R.drawable.rent)
        object Rental : Status("rental", R.string.ownership_rental_status_label, R.drawable.rental)
        object OfficeEquipment : Status("office_equipment", R.string.ownership_office_equipment_status_label, R.drawable.office)
        object Discarded : Status("discarded", R.string.ownership_discarded_status_label, R.drawable.ownershipdetailsview_trash)

        // 不明な値に対する特殊な列挙値
        private class Others(value: String) : Status(value, 0, 0)

    }
}
