/*
 * Displays the user's notification subscriptions and lets them toggle push delivery per
 * subcategory. onCreate first asks signed-out users to sign in, then adds a banner for when OS
 * notifications are off and starts loading subscriptions behind a progress dialog.
 * fetchSubscriptions hands the parsed JSON to showNotificationSettings, which builds one group per
 * category with a switch or fixed item per subcategory. Each toggle goes through postSubscription,
 * and a failed post flips the switch back and shows an error. onResume rechecks the OS
 * notification state so the banner follows changes made in system settings.
 */
package com.evvaren.instructionmanualapp.settings

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.DialogFragment
import com.evvaren.instructionmanualapp.ApiCommunicationService
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.util.EventTracker

class NotificationSettingsActivity: SettingsBaseActivity(){
    companion object {

        fun newIntent(context: Context): Intent {
            return Intent(context, NotificationSettingsActivity::class.java)
        }
    }

    private lateinit var notificationRequest: SystemNotificationStatusView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Setup below still runs while this dialog is open. Either button dismisses the dialog and
        // finishes the activity, and only the accept button also opens the sign-in screen.
        if(!SettingData.sharedInstance().isSignedIn()){
            EventTracker.Event.NotificationSettingsConfirmSignUpPromotion().send()
            val alert = AlertDialogFragment()
            alert.setClickListener { dialog, buttonId ->
                dialog.dismiss()
                finish()
                if(buttonId == AlertDialogFragment.BUTTON_ID_YES){
                    EventTracker.Event.NotificationSettingsAcceptSignUpPromotion().send()
                    startActivity(AuthSelectActivity.newIntent(this))
                } else {
                    EventTracker.Event.NotificationSettingsDeclineSignUpPromotion().send()
                }
            }
            alert.setAcceptButtonLabel(applicationContext.resources.getString(R.string.settings_dialog_sign_in))
            alert.setDeclineButtonLabel(applicationContext.resources.getString(R.string.settings_dialog_later))
            alert.show(supportFragmentManager,
                applicationContext.resources.getString(R.string.instruction_manual_dialog_title),
                applicationContext.resources.getString(R.string.settings_dialog_need_sign_in),
                AlertDialogFragment.BUTTON_ID_YES or AlertDialogFragment.BUTTON_ID_NO
            )
        }

        // addView returns the added view, so it is cast back to keep a typed reference. It must be
        // assigned here, before the visibility check below and before onResume reads it.
        notificationRequest = addView(SystemNotificationStatusView(this)) as SystemNotificationStatusView
        refreshNotificationRequestVisibility()

        setTitle(getString(R.string.settings_item_notification_setting), false)
        addSpacer()

        // The loading dialog is dismissed only inside the success callback, after the settings
        // views have been built.
        val loading = ProgressAlert()
        loading.show(supportFragmentManager, null)
        fetchSubscriptions {
            showNotificationSettings(it)
            loading.dismiss()
        }
    }

    /**
     * Posts an empty payload to the subscription URL. A non-ok response with an error set shows a
     * dialog whose button closes the activity. A non-ok response without an error, or an ok
     * response whose result is not JSON, does nothing, and in neither case does the callback run.
     */
    private fun fetchSubscriptions(onSuccessCallback: ((SafeJSONObject) -> Unit)){
        NetworkManager.postRequestWithURL(
            ApplicationData.sharedInstance().apiSubscriptionURL(),
            NetworkManager.Payload()
        ){ response ->
            if(!response.ok()) {
                if (response.error != null) {
                    val alert = AlertDialogFragment()
                    alert.setClickListener { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }
                    alert.show(supportFragmentManager,
                        applicationContext.resources.getString(R.string.instruction_manual_dialog_title),
                        applicationContext.resources.getString(R.string.settings_dialog_download_failed),
                        AlertDialogFragment.BUTTON_ID_OK
                    )
                }
            } else {
                val resultJson = response.resultAsJson
                if (resultJson != null) {
                    onSuccessCallback(resultJson)
                }
            }
        }
    }

    /**
     * With no "categories" array, nothing is added. Each top-level category becomes a group, and
     * only its subcategories become rows: an unsubscribable subcategory gets a switch whose
     * initial state is its push flag, and any other gets a read-only "cannot change" item.
     */
    private fun showNotificationSettings(json: SafeJSONObject) {
        val categories = json.getJSONArray("categories")
        categories?.forEach { raw ->
            val category = NotificationCategory(raw)
            val view = addGroup(category.displayName, category.description)
            category.subCategories?.forEach { subCategory ->
                if (subCategory.unsubscribable) {
                    // Set while the switch is reset after a failed update, so the listener ignores that change
                    var reverting = false
                    view.addSwitch(subCategory.displayName, subCategory.subscription.push) { button, checked ->
                        if (!reverting) {
                            EventTracker.Event.NotificationSettingsSetNotificationMethod(subCategory.name, checked).send()
                            // The post is sent as soon as the switch changes, and the switch
                            // already shows the new state while the request is pending.
                            postSubscription(subCategory, checked) { success ->
                                if (!success) {
                                    reverting = true
                                    // For example, if the user turns a switch on (checked true)
                                    // and the post fails, the switch is set back to off.
                                    button.isChecked = !checked
                                    reverting = false
                                    val alert = AlertDialogFragment()
                                    alert.setClickListener { _, _ -> alert.dismiss() }
                                    alert.show(
                                        supportFragmentManager,
                                        applicationContext.resources.getString(R.string.instruction_manual_dialog_title),
                                        applicationContext.resources.getString(R.string.settings_dialog_post_failed),
                                        AlertDialogFragment.BUTTON_ID_OK
                                    )
                                }
                            }
                        }
                    }
                } else {
                    view.addItem(
                        subCategory.displayName,
                        getString(R.string.settings_item_cannnot_change)
                    )
                }
            }
        }
    }

    /**
     * Only push takes the new value. Megaphone and alert are resent from the subscription as first
     * loaded, because this screen never changes them and the local subscription object is not
     * updated after a successful post.
     */
    private fun postSubscription(category: NotificationCategory, pushNotification: Boolean, onFinish: (Boolean) -> Unit){
        val payload = NetworkManager.Payload()
        payload["category"] = category.name
        payload["push"] = pushNotification
        payload["megaphone"] = category.subscription.megaphone
        payload["alert"] = category.subscription.alert
        NetworkManager.postRequestWithURL(
            ApplicationData.sharedInstance().apiSubscriptionEditURL(),
            payload
        ){
            onFinish(it.ok())
        }
    }

    /**
     * Parses a category and, recursively, its subcategories. Missing strings become blank and
     * missing booleans false, subCategories is null when there is no "subcategories" array, and
     * the !! throws if the "subscription" object is absent.
     */
    class NotificationCategory(json: SafeJSONObject) {

        val name = json.getStringOrBlank("name")
        val displayName = json.getStringOrBlank("display_name")
        val description = json.getStringOrBlank("description")
        val subscription = Subscription(json.getJSONObject("subscription")!!)
        val unsubscribable = json.getBooleanOrFalse("unsubscribable")
        val subCategories = json.getJSONArray("subcategories")?.toList { NotificationCategory(it) }
    }

    /**
     * Each delivery flag defaults to false when its key is missing.
     */
    class Subscription(val json: SafeJSONObject){
        val push = json.getBooleanOrFalse("push")
        val megaphone = json.getBooleanOrFalse("megaphone")
        val alert = json.getBooleanOrFalse("alert")
    }

    /**
     * The banner is shown only while notifications for the app are disabled at the OS level.
     */
    private fun refreshNotificationRequestVisibility(){
        val isEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        if(!isEnabled){
            notificationRequest.visibility = View.VISIBLE
        } else {
            notificationRequest.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Rechecking here updates the banner after the user returns from the system settings
        // screen opened by the banner's button.
        refreshNotificationRequestVisibility()
    }

    /**
     * Inflates the request layout into itself. Its button sends a tracking event, opens the OS
     * notification settings for the app and starts ApiCommunicationService.
     */
    class SystemNotificationStatusView(context: Context): LinearLayout(context) {

        init {
            LayoutInflater.from(context).inflate(R.layout.settings_notification_request, this)
            findViewById<Button>(R.id.open_setting_button).setOnClickListener {
                EventTracker.Event.NotificationSettingsOpenOsNotificationMenu().send()

                // Before Android O (API 26) there is no per-app notification settings action, so
                // the app details page is opened through a package URI instead. From O onward, the
                // notification page is opened with the package passed as an extra.
                val intent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:com.evvaren.instructionmanualapp")
                    )
                } else {
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                        putExtra(Settings.EXTRA_APP_PACKAGE, "com.evvaren.instructionmanualapp")
                    }
                }

                intent.addCategory(Intent.CATEGORY_DEFAULT)
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when this view's context is
                // not an Activity. The exclude flag keeps the settings screen out of the recents
                // list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                context.startActivity(intent)
                context.startService(ApiCommunicationService.newIntent(context))
            }

        }

    }

    class ProgressAlert: DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

            val dialog = Dialog(requireContext())
            // requestFeature must be called before setContentView, because window features cannot
            // be requested once content has been added.
            dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.fragment_progressalert)

            dialog.findViewById<TextView>(R.id.captionTextView).text =
                context?.resources?.getString(R.string.settings_dialog_loading)

            return dialog
        }
    }
}
