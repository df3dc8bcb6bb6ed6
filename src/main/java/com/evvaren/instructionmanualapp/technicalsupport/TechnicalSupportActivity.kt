/*
 * Shows a support screen for one function and lets the user start a phone, video or chat session
 * with support. newIntent packs the launch values into extras, and the lazy properties read them
 * back on first use. onCreate fills in the title and image and wires each button to its start
 * method. Every start method goes through startSupport, which posts the chosen feature to the
 * server and, on success, runs a callback that hands off to TechnicalSupport. A server failure
 * shows the server's error text, and a TechnicalSupport failure shows a string resource. Chat also
 * asks for confirmation first.
 */
package com.evvaren.instructionmanualapp.technicalsupport

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.model.Product
import com.evvaren.instructionmanualapp.util.EventTracker

class TechnicalSupportActivity : EventTracker.GATrackingAppCompatActivity(R.layout.activity_technical_support) {

    companion object {
        private const val EXTRA_FUNCTION_ID = "function_id"
        private const val EXTRA_OWNERSHIP_ID = "ownership_id"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_IMAGE_URL = "image_url"

        /**
         * The only place the extra keys are written, so callers should build the intent here for
         * the lazy readers below to find their values.
         */
        fun newIntent(
            context: Context,
            functionId: Long,
            ownershipId: Long?,
            title: String,
            imageUrl: String
        ): Intent {
            return Intent(context, TechnicalSupportActivity::class.java)
                .apply {
                    putExtra(EXTRA_FUNCTION_ID, functionId)
                    // ownershipId is nullable, and a null or missing value reads back through
                    // getLongExtra as the default 0.
                    putExtra(EXTRA_OWNERSHIP_ID, ownershipId)
                    putExtra(EXTRA_TITLE, title)
                    putExtra(EXTRA_IMAGE_URL, imageUrl)
            }
        }
    }

    /**
     * These are read from the intent on first access, not at construction. The title and image URL
     * are read in onCreate, and the two ids are read when a session is requested.
     */
    private val functionId: Long by lazy { intent.getLongExtra(EXTRA_FUNCTION_ID, 0) }
    private val ownershipId: Long by lazy { intent.getLongExtra(EXTRA_OWNERSHIP_ID, 0) }
    private val titleText: String? by lazy { intent.getStringExtra(EXTRA_TITLE) }
    private val imageUrl: String? by lazy { intent.getStringExtra(EXTRA_IMAGE_URL) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.common_return_arrow)
        toolbar.setNavigationOnClickListener { finish() }

        val title = toolbar.findViewById<TextView>(R.id.title)
        title.text = titleText

        val chatButton = findViewById<Button>(R.id.chatButton)
        chatButton.setOnClickListener {
            startChat()
        }

        val callButton = findViewById<Button>(R.id.telephoneButton)
        callButton.setOnClickListener {
            startCall()
        }

        val cameraScreenShareButton = findViewById<Button>(R.id.cameraScreenShareButton)
        cameraScreenShareButton.setOnClickListener {
            startZaltaRoSession()
        }

        // The placeholder comes from a resource and is passed to CacheManager together with the
        // URL. The URL may be null if the extra was absent.
        val placeholder = BitmapFactory.decodeResource(resources, R.drawable.common_noimage)
        CacheManager.loadImage(
            findViewById(R.id.titleImage),
            imageUrl,
            placeholder,
            null
        )
    }

    /**
     * Shared by all three features. The callback runs only for an ok response whose body parses as
     * JSON. An ok response without JSON does nothing at all, with no callback and no alert. Any
     * non-ok response shows an error dialog instead, and its OK button just dismisses it.
     */
    private fun startSupport(featureName: TechnicalSupport.Feature, onSuccess: (certificateNumber: String, product: Product?) -> Unit) {
        val payload = NetworkManager.Payload().apply {
            put("feature", featureName.str)
            put("ownership_id", ownershipId)
        }
        val url = ApplicationData.sharedInstance().technicalSupportStartURL(functionId)
        NetworkManager.postRequestWithURL(url, payload, false) { response ->
            if (response.ok()) {
                response.getResultAsJson()?.let { json ->
                    val certificateNumber = json.getStringOrBlank("certificate_number")
                    val product = json.getJSONObject("product")?.let { Product(it) }
                    onSuccess(certificateNumber, product)
                }
            } else {
                AlertDialogFragment().apply {
                    clickListener = { _, _ -> dismiss() }
                    show(
                        supportFragmentManager,
                        this@TechnicalSupportActivity.resources.getString(R.string.dialog_title_error),
                        response.error.message,
                        AlertDialogFragment.BUTTON_ID_OK
                    )
                }
            }
        }
    }

    private fun startCall() {
        // Phone ignores the certificate number and product. An Ok result needs no further UI
        // change.
        startSupport(TechnicalSupport.Feature.PHONE) { _, _ ->
            when (val result = TechnicalSupport.startCall()) {
                is TechnicalSupport.SupportResult.InitializeError -> showErrorAlert(result.error.stringId)
                is TechnicalSupport.SupportResult.StartError -> showErrorAlert(result.error.stringId)
                is TechnicalSupport.SupportResult.Ok -> Unit
            }
        }
    }

    private fun startZaltaRoSession() {
        // Video works the same way as phone but passes this activity to TechnicalSupport.
        startSupport(TechnicalSupport.Feature.VIDEO) { _, _ ->
            when (val result = TechnicalSupport.startZaltaRoSession(this)) {
                is TechnicalSupport.SupportResult.InitializeError -> showErrorAlert(result.error.stringId)
                is TechnicalSupport.SupportResult.StartError -> showErrorAlert(result.error.stringId)
                is TechnicalSupport.SupportResult.Ok -> Unit
            }
        }
    }

    private fun startChat() {
        // OK and Cancel are combined as flags so that the dialog shows both buttons.
        AlertDialogFragment()
            .apply {
                show(
                    supportFragmentManager,
                    this@TechnicalSupportActivity.getString(R.string.message_dialog_title),
                    this@TechnicalSupportActivity.getString(R.string.technical_support_start_support_chat_confirmation),
                    AlertDialogFragment.BUTTON_ID_OK or AlertDialogFragment.BUTTON_ID_CANCEL
                )
            }.let { dialog ->
                dialog.clickListener = { alert, button ->
                    alert.dismiss()
                    if (button == AlertDialogFragment.BUTTON_ID_OK) {
                        // Chat is the only feature that uses the server's reply. It forwards the
                        // certificate number and product details, each null when there is no
                        // product, along with the user's primary email.
                        startSupport(TechnicalSupport.Feature.CHAT) { certificateNumber, product ->
                            when (val result = TechnicalSupport.startChat(
                                this,
                                SettingData.sharedInstance().primaryEmail,
                                null,
                                certificateNumber,
                                product?.name,
                                product?.manufacturer,
                                product?.modelNumber,
                                product?.variationNameWithVariation(product.productID),
                                product?.category?.displayName
                            )) {
                                is TechnicalSupport.SupportResult.InitializeError -> showErrorAlert(result.error.stringId)
                                is TechnicalSupport.SupportResult.StartError -> showErrorAlert(result.error.stringId)
                                is TechnicalSupport.SupportResult.Ok -> {
                                    // INVISIBLE hides the button but keeps its layout space, so
                                    // the description text shown next does not shift the layout.
                                    findViewById<Button>(R.id.chatButton).visibility = View.INVISIBLE
                                    findViewById<TextView>(R.id.descriptionText).visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                }
            }
    }

    /**
     * This takes a string resource id, and TechnicalSupport error results supply that id through
     * stringId.
     */
    internal fun showErrorAlert(stringId: Int) {
        AlertDialogFragment()
            .showMessageWithCloseButton(
            this,
            resources.getString(stringId)
        )
    }
}
