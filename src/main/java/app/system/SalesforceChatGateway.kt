/*
 * Builds a Salesforce chat configuration from deployment settings and customer details, then opens
 * a minimized chat with no pre-chat form. Each value is wrapped once as ChatUserData, and the same
 * objects are reused in two places: as entity fields that tell the SDK which Contact, Case and
 * Account records to find or create, and in the chatUserData list sent with the session. The Case
 * is linked to the transcript, and the Account to the Case. Null customer details become empty
 * strings, so every field always has a value.
 */
package app.system

import android.app.Activity
import android.app.Application
import com.garvimex.sdk.support.GarviMexSupport
import com.salesforce.android.chat.core.ChatConfiguration
import com.salesforce.android.chat.core.model.ChatEntity
import com.salesforce.android.chat.core.model.ChatEntityField
import com.salesforce.android.chat.core.model.ChatUserData
import com.salesforce.android.chat.ui.ChatUI
import com.salesforce.android.chat.ui.ChatUIConfiguration

/**
 * Uses the Application to create the chat client, and the Activity passed to startChat to show the
 * session.
 */
internal class SalesforceChatGateway(private val app: Application) : ChatGateway {

    override fun startChat(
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
    ) {

        // The builder is finished only near the end, after chatUserData and chatEntities have been
        // added to it.
        val chatConfigurationBuilder =
            ChatConfiguration.Builder(organizationId, buttonId, deploymentId, liveAgentPod)

        // First and last name get placeholder values; the pre-chat view is disabled, so they are
        // never shown to the customer.
        val firstName =
            ChatUserData(
                "First Name",
                "Unknown",
                true,
                emptyArray()
            )
        // ChatUserData takes a label, a value, whether the agent sees it, and the transcript
        // fields it is copied into. Both name fields are shown to the agent, but neither is saved
        // to a transcript field.
        val lastName =
            ChatUserData(
                "Last Name",
                "Unknown",
                true,
                emptyArray()
            )
        // Not shown to the agent. It is copied into Customer_Name__c using the same placeholder
        // text as the two name fields.
        val customerName =
            ChatUserData(
                "CustomerName",
                "Unknown Unknown",
                false,
                arrayOf("Customer_Name__c")
            )
        // A null email becomes an empty string rather than being left out, so the Contact and
        // Account fields that use it always have a value.
        val customerEmail =
            ChatUserData(
                "Email",
                email ?: "",
                true,
                arrayOf("Customer_Email__c")
            )

        // This one object feeds Contact.Phone, Account.Phone and Account.Phone_Without_Code__c, so
        // all three get the same already-filtered phone.
        val customerPhone =
            ChatUserData(
                "Phone",
                phone ?: "",
                true,
                arrayOf("Customer_Phone__c")
            )

        // Hidden from the agent but copied into Contract_Number__c. Whether it is blank also
        // decides which Account field is used to search.
        val accountNumberData =
            ChatUserData(
                "AccountNum",
                accountNumber ?: "",
                false,
                arrayOf("Contract_Number__c")
            )

        // This local shadows the recordTypeId parameter by wrapping it. Every later use in this
        // method refers to the wrapped value.
        val recordTypeId =
            ChatUserData("recordtypeid", recordTypeId, false, emptyArray())

        // Shadows its parameter in the same way. It is used only when a new Account is created.
        val personRecordTypeId =
            ChatUserData(
                "personRecordtypeid",
                personRecordTypeId,
                false,
                emptyArray()
            )

        // Shown to the agent, saved to Line_Of_Business__c, and written to the new Account's
        // Chat_Line_Of_Business__c.
        val lobId =
            ChatUserData(
                "lineOfBusiness",
                lineOfBusiness,
                true,
                arrayOf("Line_Of_Business__c")
            )

        // Subject and Origin are fixed values. They are set only on a newly created Case.
        val mockChatSubject =
            ChatUserData("Issue", "Case from Chat", true, emptyArray())

        val mockChatOrigin =
            ChatUserData("Origin", "Chat", true, emptyArray())

        // The five product details below follow one pattern: shown to the agent, a null becomes an
        // empty string, each is copied to its own transcript field, and each is set on the created
        // Case.
        val customerBrandData =
            ChatUserData(
                "Customer Brand",
                customerBrand ?: "",
                true,
                arrayOf("Customer_Brand__c")
            )

        val customerManufacturerData =
            ChatUserData(
                "Customer Manufacturer",
                customerManufacturer ?: "",
                true,
                arrayOf("Customer_Manufacturer__c")
            )

        val customerModelNumberData =
            ChatUserData(
                "Customer Model Number",
                customerModelNumber ?: "",
                true,
                arrayOf("Customer_Model_Number__c")
            )

        val customerVariationNameData =
            ChatUserData(
                "Customer Variation Name",
                customerVariationName ?: "",
                true,
                arrayOf("Customer_Variation_Name__c")
            )

        val customerCategoryData =
            ChatUserData(
                "Customer Category",
                customerCategory ?: "",
                true,
                arrayOf("Customer_Category__c")
            )

        // doCreate and doFind are false on every Contact field, so this entity neither searches
        // for nor creates a Contact record. showOnCreate false keeps it from being opened for the
        // agent.
        val contactEntity =
            ChatEntity.Builder()
                .showOnCreate(false)
                .addChatEntityField(
                    ChatEntityField.Builder().doCreate(false).doFind(false).isExactMatch(false)
                        .build("LastName", lastName)
                )
                .addChatEntityField(
                    ChatEntityField.Builder().doCreate(false).doFind(false).isExactMatch(false)
                        .build("FirstName", firstName)
                )
                .addChatEntityField(
                    ChatEntityField.Builder().doCreate(false).doFind(false).isExactMatch(false)
                        .build("Email", customerEmail)
                )
                .addChatEntityField(
                    ChatEntityField.Builder().doCreate(false).doFind(false).isExactMatch(false)
                        .build("Phone", customerPhone)
                )
                .build("Contact")

        // Every field is create-only, so a new Case is always made rather than searched for.
        // linkToTranscriptField stores its id in the transcript's CaseId.
        val caseEntity =
            ChatEntity.Builder()
                .showOnCreate(false)
                .linkToTranscriptField("CaseId")
                .addChatEntityField(
                    ChatEntityField.Builder().doCreate(true).doFind(false).isExactMatch(false)
                        .build("Subject", mockChatSubject)
                )
                .addChatEntityField(
                    ChatEntityField.Builder().doCreate(true).doFind(false).isExactMatch(false)
                        .build("Origin", mockChatOrigin)
                )
                .addChatEntityField(
                    ChatEntityField.Builder().doCreate(true).doFind(false).isExactMatch(false)
                        .build("Customer Brand", customerBrandData)
                )
                .addChatEntityField(
                    ChatEntityField.Builder().doCreate(true).doFind(false).isExactMatch(false)
                        .build("Customer Manufacturer", customerManufacturerData)
                )
                .addChatEntityField(
                    ChatEntityField.Builder().doCreate(true).doFind(false).isExactMatch(false)
                        .build("Customer Model Number", customerModelNumberData)
                )
                .addChatEntityField(
                    ChatEntityField.Builder().doCreate(true).doFind(false).isExactMatch(false)
                        .build("Customer Variation Name", customerVariationNameData)
                )
                .addChatEntityField(
                    ChatEntityField.Builder().doCreate(true).doFind(false).isExactMatch(false)
                        .build("Customer Category", customerCategoryData)
                )
                .build("Case")

        // The Account is the only entity opened for the agent, and its id is written to the Case's
        // AccountId. The search key depends on accountNumber. If it is null or blank, Phone is
        // searched loosely and AccountNumber is not. If it is "A1", AccountNumber is searched with
        // an exact match and Phone is not. Phone_Without_Code__c and an exact RecordTypeId match
        // on recordTypeId are always part of the search. A created Account instead gets
        // personRecordTypeId as its RecordTypeId and recordTypeId in Chat_Record_Id__c.
        val accountEntity =
            ChatEntity.Builder()
                .showOnCreate(true)
                .linkToAnotherSalesforceObject("Case", "AccountId")
                .addChatEntityField(
                    ChatEntityField.Builder().doCreate(true).doFind(false).isExactMatch(false)
                        .build("FirstName", firstName)
                )
                .addChatEntityField(
                    ChatEntityField.Builder().doCreate(true).doFind(false).isExactMatch(false)
                        .build("LastName", lastName)
                )
                .addChatEntityField(
                    ChatEntityField.Builder().doCreate(true).doFind(false).isExactMatch(false)
                        .build("PersonEmail", customerEmail)
                )
                .addChatEntityField(
                    ChatEntityField.Builder()
                        .doCreate(true)
                        .doFind(accountNumber.isNullOrBlank())
                        .isExactMatch(false)
                        .build("Phone", customerPhone)
                )
                .addChatEntityField(
                    ChatEntityField.Builder()
                        .doCreate(true)
                        .doFind(!accountNumber.isNullOrBlank())
                        .isExactMatch(true)
                        .build("AccountNumber", accountNumberData)
                )
                .addChatEntityField(
                    ChatEntityField.Builder()
                        .doCreate(false)
                        .doFind(true)
                        .isExactMatch(false)
                        .build("Phone_Without_Code__c", customerPhone)
                )
                .addChatEntityField(
                    ChatEntityField.Builder()
                        .doCreate(true)
                        .doFind(false)
                        .isExactMatch(false)
                        .build(
                            "RecordTypeId",
                            personRecordTypeId
                        )
                )
                .addChatEntityField(
                    ChatEntityField.Builder()
                        .doCreate(false)
                        .doFind(true)
                        .isExactMatch(true)
                        .build(
                            "RecordTypeId",
                            recordTypeId
                        )
                )
                .addChatEntityField(
                    ChatEntityField.Builder()
                        .doCreate(true)
                        .doFind(false)
                        .isExactMatch(false)
                        .build("Chat_Record_Id__c", recordTypeId)
                )
                .addChatEntityField(
                    ChatEntityField.Builder()
                        .doCreate(true)
                        .doFind(false)
                        .isExactMatch(false)
                        .build(
                            "Chat_Line_Of_Business__c",
                            lobId
                        )
                )
                .build("Account")

        // Sixteen values go into the session data, including the wrapped record type ids that no
        // agent-visible entity shows. The three entities are passed in the order Contact, Case,
        // Account.
        chatConfigurationBuilder
            .chatUserData(
                firstName,
                lastName,
                customerName,
                customerEmail,
                customerPhone,
                accountNumberData,
                customerBrandData,
                customerManufacturerData,
                customerModelNumberData,
                customerVariationNameData,
                customerCategoryData,
                recordTypeId,
                personRecordTypeId,
                lobId,
                mockChatSubject,
                mockChatOrigin
            )
            .chatEntities(contactEntity, caseEntity, accountEntity)

        // The chat starts minimized with no pre-chat view. A client error is kept from the error
        // callback and raised here as ChatException, so the caller of startChat sees it.
        var clientError: Throwable? = null
        // configure and createClient hand back the client through callbacks. startChatSession runs
        // only in onResult, with the Activity given to this method.
        ChatUI.configure(
            ChatUIConfiguration.Builder()
                .defaultToMinimized(true)
                .disablePreChatView(true)
                .chatConfiguration(chatConfigurationBuilder.build())
                .build()
        )
            .createClient(app)
            .onError { _, error ->
                clientError = error
            }
            .onResult { _, uiClient ->
                uiClient.startChatSession(activity)
            }
        if (clientError != null) throw GarviMexSupport.ChatException()
    }
}
