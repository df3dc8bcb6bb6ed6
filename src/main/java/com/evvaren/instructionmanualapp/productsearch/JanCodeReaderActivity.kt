/*
 * Scans a JAN code with the camera and turns it into a result for the screen that launched this
 * activity. On Android M and later, the reader fragment is added only once camera permission is
 * granted. When that fragment attaches, its callbacks are wired so that each detected code is
 * posted to the product-search-by-JAN endpoint. A response containing "id" returns the product
 * JSON. Otherwise a Yes/No dialog either returns the bare code or resumes scanning. Results are
 * written onto the launching intent itself, so the extras set by newIntent come back too, and
 * getResult rebuilds them into Found or NotFound.
 */
package com.evvaren.instructionmanualapp.productsearch

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.util.EventTracker

class JanCodeReaderActivity : EventTracker.GATrackingAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jancode_reader)
        findViewById<View>(R.id.backButton).setOnClickListener { finish() }
        findViewById<TextView>(R.id.titleLabel).text = resources.getString(R.string.product_search_registration_title)
        // Below M the camera permission is granted at install, so the reader fragment is added at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(PERMISSIONS_REQUIRED, PERMISSIONS_REQUEST_CODE)
        } else {
            addFragment(JanCodeReaderFragment.newInstance(), JAN_CODE_FRAGMENT_TAG)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // An empty result array returns without adding the fragment or showing a dialog.
            if (grantResults.isEmpty()) return
            // Only index 0 is checked because PERMISSIONS_REQUIRED holds the camera permission
            // alone.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                addFragment(JanCodeReaderFragment.newInstance(), JAN_CODE_FRAGMENT_TAG)
            } else {
                // On denial the only way out is the OK button, which also finishes the activity.
                AlertDialogFragment().apply {
                    clickListener = { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }
                    show(
                        supportFragmentManager,
                        this@JanCodeReaderActivity.resources.getString(R.string.no_camera_permission_dialog_title),
                        this@JanCodeReaderActivity.resources.getString(R.string.no_camera_permission_dialog_message),
                        AlertDialogFragment.BUTTON_ID_OK
                    )
                }
            }
        }
    }

    /**
     * This runs whenever a fragment attaches, including one the fragment manager restores, so the
     * callbacks are set before the fragment can report a code.
     */
    override fun onAttachFragment(fragment: Fragment) {
        when (fragment) {
            is JanCodeReaderFragment -> {
                fragment.apply {
                    onCloseReader = {
                        finish()
                    }
                    onDetectJanCode =
                        { janCode -> productRegistrationRequestWithJanCode(janCode) }
                }
            }
        }
    }

    /**
     * The tag passed here is how detectionStop and detectionRestart find the fragment again.
     */
    private fun addFragment(fragment: Fragment, tag: String? = null) {
        supportFragmentManager
            .beginTransaction()
            .add(R.id.container, fragment, tag)
            .commit()
    }

    private fun productRegistrationRequestWithJanCode(janCode: String) {
        val params = NetworkManager.Payload()
        params.put("jan_code", janCode)
        NetworkManager.postRequestWithURL(
            ApplicationData.sharedInstance().apiProductSearchByJanCodeURL(),
            params
        ) { response ->
            if (response.ok()) {
                // An ok response with no JSON body changes nothing, and detection keeps running.
                if (response.resultAsJson != null) {
                    // The presence of "id" is the sole test that decides between a found product
                    // and the fallback dialog.
                    if (response.resultAsJson!!.has("id")) {
                        productFound(response.resultAsJson!!)
                    } else {
                        fallbackToProductSearchActivity(janCode)
                    }
                }
            } else {
                // Detection is not stopped on an error response, so the reader stays active behind
                // the error dialog.
                APICommunicator.showErrorDialogWithResponseErrorMessage(this, response.error)
            }
        }
    }

    /**
     * Detection is stopped first so that no further codes are posted while the activity finishes.
     * The JSON goes onto the launching intent, which keeps the search action, status and linkage
     * extras for getResult.
     */
    fun productFound(json: SafeJSONObject) {
        detectionStop()
        val intent = this.intent
        intent.putExtra(
            EXTRA_PRODUCT_JSON,
            SafeJSONObject.Builder(json).toString()
        )
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Reached when the server answers without "id". Detection stays stopped until the user picks
     * No.
     */
    private fun fallbackToProductSearchActivity(janCode: String) {
        detectionStop()
        AlertDialogFragment().apply {
            clickListener = { dialog, buttonId ->
                dialog.dismiss()
                if (buttonId == AlertDialogFragment.BUTTON_ID_YES) {
                    // Only the JAN code is added here, so getResult finds no product JSON and
                    // builds NotFound.
                    val intent = this@JanCodeReaderActivity.intent
                    intent.putExtra(EXTRA_JAN_CODE, janCode)
                    setResult(Activity.RESULT_OK, intent)
                    this@JanCodeReaderActivity.finish()
                } else if (buttonId == AlertDialogFragment.BUTTON_ID_NO) {
                    detectionRestart()
                }
            }
            // The dialog cannot be dismissed without a choice, because dismissing it that way
            // would leave detection stopped with no way to restart it.
            isCancelable = false
            // The Yes and No button IDs are combined with a bitwise or to show both buttons.
            show(
                supportFragmentManager,
                this@JanCodeReaderActivity.resources.getString(R.string.non_registerable_product_dialog_title),
                this@JanCodeReaderActivity.resources.getString(R.string.non_registerable_product_dialog_message),
                AlertDialogFragment.BUTTON_ID_YES or AlertDialogFragment.BUTTON_ID_NO
            )
        }
    }

    /**
     * The cast throws if no fragment with this tag exists, for example while the permission
     * request is still pending.
     */
    private fun detectionRestart() {
        (supportFragmentManager.findFragmentByTag(JAN_CODE_FRAGMENT_TAG) as JanCodeReaderFragment)
            .startDetection()
    }

    private fun detectionStop() {
        (supportFragmentManager.findFragmentByTag(JAN_CODE_FRAGMENT_TAG) as JanCodeReaderFragment)
            .stopDetection()
    }

    /**
     * Found carries the server's product JSON, and NotFound carries only the scanned code. Both
     * echo the launch extras.
     */
    sealed class ActivityResult {
        class Found(
            val productJson: SafeJSONObject,
            val searchAction: ProductSearchAction,
            val status: Ownership.Status,
            val linkageParams: String?
        ) : ActivityResult()

        class NotFound(
            val janCode: String,
            val searchAction: ProductSearchAction,
            val status: Ownership.Status,
            val linkageParams: String?
        ) : ActivityResult()
    }

    companion object {
        private const val PERMISSIONS_REQUEST_CODE = 10
        private val PERMISSIONS_REQUIRED = arrayOf(
            Manifest.permission.CAMERA
        )
        private const val JAN_CODE_FRAGMENT_TAG = "tag_jan_code"
        private const val EXTRA_PRODUCT_JSON = "productJson"
        private const val EXTRA_JAN_CODE = "janCode"
        private const val EXTRA_SEARCH_ACTION = "searchAction"
        private const val EXTRA_OWNERSHIP_STATUS = "status"
        private const val EXTRA_LINKAGE_PARAMS = "linkageParams"
        /**
         * The search action and status are stored by their string value, and getResult converts
         * them back with getProductSearchAction and Status.from.
         */
        fun newIntent(
            context: Context,
            searchAction: ProductSearchAction,
            status: Ownership.Status,
            linkageParams: String?,
        ): Intent {
            return Intent(context, JanCodeReaderActivity::class.java).apply {
                putExtra(EXTRA_SEARCH_ACTION, searchAction.value)
                putExtra(EXTRA_OWNERSHIP_STATUS, status.value)
                putExtra(EXTRA_LINKAGE_PARAMS, linkageParams)
            }
        }

        /**
         * A non-empty product JSON string selects Found. For example, after the user taps Yes in
         * the fallback dialog only "janCode" is set, so NotFound is built. The !! reads assume the
         * intent came from newIntent and this activity's result.
         */
        fun getResult(intent: Intent): ActivityResult {
            val productJsonStr = intent.getStringExtra(EXTRA_PRODUCT_JSON)
            val searchAction = intent.getStringExtra(EXTRA_SEARCH_ACTION)!!
            val searchActionEnum = ProductSearchAction.getProductSearchAction(searchAction)
            val ownerShipStatusStr = intent.getStringExtra(EXTRA_OWNERSHIP_STATUS)!!
            val ownerShipStatus = Ownership.Status.from(ownerShipStatusStr)
            val linkageParams = intent.getStringExtra(EXTRA_LINKAGE_PARAMS)
            return if (!productJsonStr.isNullOrEmpty()) {
                ActivityResult.Found(
                    SafeJSONObject(productJsonStr),
                    searchActionEnum,
                    ownerShipStatus,
                    linkageParams
                )
            } else {
                ActivityResult.NotFound(
                    intent.getStringExtra(EXTRA_JAN_CODE)!!,
                    searchActionEnum,
                    ownerShipStatus,
                    linkageParams
                )
            }
        }
    }
}
