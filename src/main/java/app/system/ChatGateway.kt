/*
 * Launches a chat from an Activity. The first seven strings are non-null and must always be
 * supplied. Email, phone, account number and the customer's device fields are nullable and may be
 * passed as null.
 */
package app.system

import android.app.Activity

interface ChatGateway {
    fun startChat(
        activity: Activity,
        buttonId: String,
        deploymentId: String,
        liveAgentPod: String,
        organizationId: String,
        recordTypeId: String,
        personRecordTypeId: String,
        lineOfBusiness: String,
        email: String?,
        phone: String?,
        accountNumber: String?,
        customerBrand: String?,
        customerManufacturer: String?,
        customerModelNumber: String?,
        customerVariationName: String?,
        customerCategory: String?
    )
}
