/*
 * Pairs an Ownership with its resolved Product and, optionally, the candidate products it may
 * match. Instances are built either from a product lookup map keyed by product ID or from a JSON
 * object. The remaining methods are comparators that list sorting can plug in: by ID, by a
 * combined progress and status rank, or by date with a caller-chosen direction.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeDate
import com.evvaren.instructionmanualapp.SafeDateTime
import com.evvaren.instructionmanualapp.SafeJSONObject

class OwnershipWithProduct(val ownership: Ownership,
                           val product: Product?,
                           val candidates: List<Product>?) {

    /**
     * Resolves the products by looking them up in the map. Product is null when its ID is absent
     * from the map. Candidates whose IDs are absent are dropped by mapNotNull, so the list can be
     * shorter than ownership.candidates, and it stays null when that is null.
     */
    constructor (ownership: Ownership, products: Map<Long, Product>) : this(ownership, products[ownership.productId],
            ownership.candidates?.mapNotNull { candidate ->  products[candidate.productID] })

    companion object {
        // Returns null when json is null or has no "ownership" object. Product may still be null,
        // and candidates are always null on this path.
        fun from(json: SafeJSONObject?): OwnershipWithProduct? {
            val ownership = json?.getJSONObject("ownership")?.let { Ownership(it) }
            val product = json?.getJSONObject("product")?.let { Product(it) }
            return if (ownership != null) OwnershipWithProduct(ownership, product, null) else null
        }
    }

    /**
     * Ascending order by ownershipId.
     */
    fun compare(obj: OwnershipWithProduct): Int {
        val a = ownership.ownershipId
        val b = obj.ownership.ownershipId
        return when {
            a < b -> -1
            a > b -> 1
            else -> 0
        }
    }

    /**
     * Weights of 300 and 500 exceed every status value (at most 8), so progress dominates the rank
     * and status only breaks ties. Not-found, null and unknown progress all score 0.
     */
    private fun getProgressValue(aProgress: String?): Int {
        return when (aProgress) {
            Ownership.OWNERSHIP_PROGRESS_PROCESSING -> 500
            Ownership.OWNERSHIP_PROGRESS_CANDIDATES -> 300
            Ownership.OWNERSHIP_PROGRESS_NOT_FOUND -> 0
            else -> 0
        }
    }

    /**
     * Null or unlisted statuses score 0, below every listed status.
     */
    private fun getStatusValue(aProgress: Ownership.Status?): Int {
        return when (aProgress) {
            Ownership.OWNERSHIP_STATUS_NOT_OWNED -> 8
            Ownership.OWNERSHIP_STATUS_OWNED -> 7
            Ownership.OWNERSHIP_STATUS_OWNED_FAMILY -> 6
            Ownership.OWNERSHIP_STATUS_APART_EQUIPMENT -> 5
            Ownership.OWNERSHIP_STATUS_RENTAL -> 4
            Ownership.OWNERSHIP_STATUS_OFFICE_EQUIPMENT -> 3
            Ownership.OWNERSHIP_STATUS_DISCARDED -> 2
            else -> 0
        }
    }

    fun compareByStatus(obj: OwnershipWithProduct): Int {
        val progress = getProgressValue(ownership.progress)
        val otherProgress = getProgressValue(obj.ownership.progress)
        val status = getStatusValue(ownership.status)
        val otherStatus = getStatusValue(obj.ownership.status)
        // For example, processing plus discarded gives 500 + 2 = 502, while candidates plus not
        // owned gives 300 + 8 = 308, so the processing entry sorts first.
        val rank = progress + status
        val otherRank = otherProgress + otherStatus
        // Higher combined value sorts first
        return when {
            rank < otherRank -> 1
            rank > otherRank -> -1
            else -> 0
        }
    }

    /**
     * The coefficient sets the direction: 1 keeps SafeDate.compare's order and -1 reverses it.
     */
    fun compareByPurchasedDate(obj: OwnershipWithProduct, coefficient: Int): Int {
        val a = ownership.purchasedOn
        val b = obj.ownership.purchasedOn
        return SafeDate.compare(a, b) * coefficient
    }

    /**
     * As with compareByPurchasedDate, the coefficient scales the SafeDateTime.compare result, so
     * -1 reverses the order.
     */
    fun compareByRegisteredDate(obj: OwnershipWithProduct, coefficient: Int): Int {
        val a = ownership.registeredAt
        val b = obj.ownership.registeredAt
        return SafeDateTime.compare(a, b, true) * coefficient
    }
}
