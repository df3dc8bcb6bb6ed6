/*
 * Builds the request bodies for the server's home request and account requests, sends them through
 * NetworkManager, and writes the replies back into the shared data sets and settings.
 * invokeHomeApi marks four data sets as being committed and sends their change sets with access
 * logs, tabs and the profile. It then ends each commit as succeeded or failed, depending on the
 * reply. Calls made while a commit is in flight only queue their callbacks, and the one reply runs
 * them all on the main thread. The account switch and update calls show dialogs from an activity
 * context, post to a given URL and store the returned profile; a switch then clears local data and
 * reruns the home request.
 */
package com.evvaren.instructionmanualapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.AccessLogger
import com.evvaren.instructionmanualapp.dataset.AlertDataSet
import com.evvaren.instructionmanualapp.dataset.NotificationDataSet
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.dataset.ReactionDataSet
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.dataset.TopTabDataSet
import com.evvaren.instructionmanualapp.model.NotificationGroupKey
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.model.ReactionAndReferrer

object APICommunicator {
    private const val API_NAMESPACE_AU = "au"
    private const val API_NAMESPACE_OWNERSHIPS = "ownerships"
    private const val API_NAMESPACE_NOTIFICATIONS = "notifications"
    private const val API_NAMESPACE_ALERTS = "alerts"
    private const val API_NAMESPACE_REACTIONS = "reactions"
    private const val API_NAMESPACE_LINKS = "links"
    private const val API_NAMESPACE_CONTENT_TYPES = "content_types"
    private const val API_NAMESPACE_ACCESS_LOGS = "access_logs"
    private const val API_NAMESPACE_MYTOKYOGAS = "mytokyogas"
    private const val API_NAMESPACE_TABS = "tabs"
    private const val API_NAMESPACE_ACCOUNTS = "accounts"

    @Suppress("SpellCheckingInspection")
    private const val TAG = "APICommunicator"

    /**
     * Success and error pairs queued by invokeHomeApi, read and written under synchronized(this).
     * On each reply the property gets a new list rather than being cleared, so a reference taken
     * earlier still holds the pairs queued for that request.
     */
    private var callbacks = mutableListOf<Pair<() -> Unit, (NetworkManager.Error) -> Unit>>()

    /**
     * The callbacks above run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Handed to every home request, so all of them go through the same SerialExecutor instance.
     */
    private val SERIAL_EXECUTOR = SerialExecutor()

    /**
     * Create ownership request params
     */
    private fun createOwnershipsJson(): SafeJSONObject {
        val applicationData = ApplicationData.sharedInstance()
        // The builder starts from the ownership change set, and the four device fields are added
        // on top of it in one object.
        return SafeJSONObject.Builder(OwnershipDataSet.dataSet().ownershipChangeSet())
                .put("device_brand", applicationData.deviceBrand())
                .put("device_name", applicationData.deviceName())
                .put("device_device", applicationData.deviceId())
                .put("device_model", applicationData.deviceModel())
                .build()
    }

    /**
     * Create notification request params
     */
    private fun createNotificationJson() = NotificationDataSet.dataSet().changeSet()

    /**
     * Create alert request params
     */
    private fun createAlertJson() = SafeJSONObject.Builder()
            .put("notified_ids", AlertDataSet.dataSet().getNotifiedIds().build())
            .build()

    /**
     * Create reaction request params
     */
    private fun createReactionsJson(): SafeJSONArray = ReactionDataSet.reactionDataSet().changeSet()

    /**
     * Create tab request params
     */
    private fun createTabsJson(): SafeJSONObject {
        val builder = SafeJSONObject.Builder()
        // Each multi-tab location becomes a key holding an array of its tab names. A location
        // whose getTabGroup returns null still gets a key, with an empty array.
        TopTabDataSet.ALL_MULTI_TAB_LOCATIONS.forEach {
            builder.put(it.locationName, SafeJSONArray.Builder().also { builder ->
                TopTabDataSet.getTabGroup(it)?.forEach { tab -> builder.put(tab.name) }
            }.build())
        }

        return builder.build()
    }

    /**
     * Create accounts request params
     */
    private fun createAccountsJson(): SafeJSONObject {
        val builder = SafeJSONObject.Builder()
        val settingData = SettingData.sharedInstance()
        // The six profile fields are nested under a single "profile" key, not placed at the top
        // level.
        builder.put("profile", SafeJSONObject.Builder().also {
            it.put("gender", settingData.gender)
            it.put("birth_year", settingData.birthYear)
            it.put("province", settingData.province)
            it.put("family_conf1", settingData.familyConf1)
            it.put("family_conf2", settingData.familyConf2)
            it.put("job_category", settingData.jobCategory)
        }.build())
        return builder.build()
    }

    /**
     * APIを実行し、ホーム画面情報を取得する
     */
    fun invokeHomeApi(onSuccess: () -> Unit, onError: (NetworkManager.Error) -> Unit) {
        val ownershipDataSet = OwnershipDataSet.dataSet()
        val notificationDataSet = NotificationDataSet.dataSet()
        val alertDataSet = AlertDataSet.dataSet()
        val reactionDataSet = ReactionDataSet.reactionDataSet()
        // The check and the four beginCommit calls share one lock, so two callers can't both start
        // a request. Say caller A starts a commit and caller B arrives before the reply: B finds
        // isBeingCommitted true, queues its pair and returns. A's reply then runs both pairs.
        synchronized(this) {
            callbacks.add(Pair(onSuccess, onError))

            // Returns if any one of the four sets is committing, even when the others are idle.
            if (ownershipDataSet.isBeingCommitted() ||
                    notificationDataSet.isBeingCommitted() ||
                    alertDataSet.isBeingCommitted() ||
                    reactionDataSet.isBeingCommitted()) {
                return
            }

            ownershipDataSet.beginCommit()
            notificationDataSet.beginCommit()
            alertDataSet.beginCommit()
            reactionDataSet.beginCommit()
        }

        // The payload is built outside the lock. No other caller can start a commit now, because
        // all four sets are marked as committing.
        val payload = NetworkManager.Payload()

        payload[API_NAMESPACE_OWNERSHIPS] = createOwnershipsJson()
        payload[API_NAMESPACE_NOTIFICATIONS] = createNotificationJson()
        payload[API_NAMESPACE_ALERTS] = createAlertJson()
        payload[API_NAMESPACE_REACTIONS] = createReactionsJson()
        // These logs are cleared after a successful reply and reverted after a failed one, in the
        // callback below.
        payload[API_NAMESPACE_ACCESS_LOGS] = AccessLogger.sharedInstance().uncommittedLogsAsCSV
        payload[API_NAMESPACE_TABS] = createTabsJson()
        payload[API_NAMESPACE_ACCOUNTS] = createAccountsJson()

        NetworkManager.postRequestForHomeApi(payload, true, SERIAL_EXECUTOR) { response ->
            val pendingCallbacks = callbacks
            val success = synchronized(this) {
                var success = true
                // A failed response and a successful one whose result isn't parsed as JSON both
                // give null, and both take the failure path.
                val json = if (response.ok()) response.getResultAsJson() else null
                if (json != null) {
                    // The two keys checked with has() are optional. Every other key below is read
                    // without a check.
                    if (json.has(API_NAMESPACE_MYTOKYOGAS)) {
                        val jsonObject = json.getJSONObject(API_NAMESPACE_MYTOKYOGAS)
                        SettingData.sharedInstance().setMyTokyoGasInfo_(jsonObject)
                    }

                    if (json.has(API_NAMESPACE_AU)) {
                        val jsonObject = json.getJSONObject(API_NAMESPACE_AU)
                        SettingData.sharedInstance().setAuInfo_(jsonObject)
                    }

                    // Each data set ends its commit as a success, using its own part of the reply
                    // where it takes one.
                    ownershipDataSet.endCommitWithSuccess(true, json.getJSONObject(API_NAMESPACE_OWNERSHIPS))

                    notificationDataSet.endCommitWithSuccess(success = true, forceNotificationId = json.getLongOrNull("force_notification_id"))

                    alertDataSet.endCommitWithSuccess(true, json.getJSONArray(API_NAMESPACE_ALERTS))

                    reactionDataSet.endCommitWithSuccess(true)

                    SettingData.sharedInstance().setLinksInfo(json.getJSONArray(API_NAMESPACE_LINKS))

                    SettingData.sharedInstance().setContentTypes_(json.getJSONArray(API_NAMESPACE_CONTENT_TYPES))

                    TopTabDataSet.updateTabGroups(json.getJSONObject(API_NAMESPACE_TABS))

                    SettingData.sharedInstance().setUserProfile(json.getJSONObject(API_NAMESPACE_ACCOUNTS))

                    // Runs after updateTabGroups, so it reads the tabs from this reply. A tab with
                    // newCount 3 and non-null queryParams marks its notification group as needing
                    // a fetch; a tab with newCount 0 is skipped.
                    TopTabDataSet.getNotificationTabs().forEach {
                        if (it.newCount > 0 && it.queryParams != null) {
                            notificationDataSet.setFetchNeeded(NotificationGroupKey(it.queryParams))
                        }
                    }

                    AccessLogger.sharedInstance().clearPendingLogs()
                } else {
                    success = false
                }

                // On failure, all four data sets end their commits with false, and the pending
                // access logs are reverted.
                if (!success) {
                    ownershipDataSet.endCommitWithSuccess(false, null)
                    notificationDataSet.endCommitWithSuccess(false, null)
                    alertDataSet.endCommitWithSuccess(false, null)
                    reactionDataSet.endCommitWithSuccess(false)
                    AccessLogger.sharedInstance().revertPendingLogs()
                }

                // Clearing the queue inside the lock lets the next caller start a fresh request
                // with its own list. The block's value becomes success.
                callbacks = mutableListOf()
                success
            }

            // Every queued pair is posted to the main looper. On failure each error handler gets
            // the same response.getError().
            pendingCallbacks.forEach {
                if (success) {
                    handler.post { it.first.invoke() }
                } else {
                    handler.post { it.second.invoke(response.getError()) }
                }
            }
        }
    }

    /**
     * Invoke Switch Account API with generated URL
     *
     * @param apiUrl 切替APIのURL
     * @param context Activity context
     */
    fun switchAccountWithURL(apiUrl: String, parameters: NetworkManager.Payload, context: Context, message: String,
                             onSuccess: () -> Unit, networkErrorFailures: (NetworkManager.Error, Boolean) -> Boolean = { _, _ -> false },
                             shouldIntercept: (SafeJSONObject?) -> Boolean = { false }) {
        // The loading dialog opens before the request, and every exit path below dismisses it.
        val dialog = showLoadingDialog(context, message)
        NetworkManager.postRequestWithURL(apiUrl, parameters) { result ->
            if (!result.ok()) {
                dialog.dismiss()
                // networkErrorFailures returns true when it has handled the error, which suppresses
                // the default dialog. Its Boolean is false here, where the switch request failed. It is true
                // below, where the home refresh after the switch failed.
                if (!networkErrorFailures(result.getError(), false)) {
                    showErrorDialogWithResponseErrorMessage(context, result.getError())
                }
                return@postRequestWithURL
            }

            // A successful response without a JSON body shows the default error dialog. In that
            // case networkErrorFailures is never called.
            val json = result.getResultAsJson()
            if (json == null) {
                dialog.dismiss()
                showErrorDialogWithResponseErrorMessage(context, null)
                return@postRequestWithURL
            }

            // When shouldIntercept returns true, the call stops before the profile is stored or
            // any data is cleared, and onSuccess isn't called.
            if (shouldIntercept(json)) {
                dialog.dismiss()
                return@postRequestWithURL
            }

            // The new account's profile and access key are stored. Ownerships, notifications
            // and tabs are then emptied, so the home request below reloads them for the switched
            // account.
            SettingData.sharedInstance().setUserProfile(json, aDetailFlag = true)

            // OwnershipDataSet.clear takes the context, while the other two clears don't.
            OwnershipDataSet.dataSet().clear(context)

            NotificationDataSet.dataSet().clear()

            TopTabDataSet.clear()

            // The loading dialog stays open through this home request and is dismissed in both of
            // its callbacks.
            invokeHomeApi(
                onSuccess = {
                    dialog.dismiss()
                    val message = json.getStringOrNull("message")
                    if (message != null) {
                        // When the switch reply carries a "message", onSuccess waits until the
                        // user presses OK on this alert. Without one, onSuccess runs at once.
                        val alertFragment = AlertDialogFragment()
                        alertFragment.setClickListener { _, buttonId ->
                            if (buttonId == AlertDialogFragment.BUTTON_ID_OK) {
                                onSuccess.invoke()
                            }
                        }
                        val fm = getSupportFragmentManagerFrom(context)
                        alertFragment.show(fm, context.resources.getString(R.string.api_communicator_connecting_dialog_title), message, AlertDialogFragment.BUTTON_ID_OK)
                    } else {
                        onSuccess.invoke()
                    }
                },
                onError = {
                    dialog.dismiss()
                    if (!networkErrorFailures(it, true)) {
                        showErrorDialogWithResponseErrorMessage(context, it)
                    }
                }
            )
        }
    }

    /**
     * The same call with only a success handler, so that it can be given as a trailing lambda.
     */
    fun switchAccountWithURL(apiUrl: String, parameters: NetworkManager.Payload, context: Context, message: String, onSuccess: () -> Unit) =
        switchAccountWithURL(apiUrl, parameters, context, message, onSuccess, { _, _ -> false })

    /**
     * Update Account API with generated URL
     *
     * @param url 更新APIのURL
     */
    fun updateAccountWithURL(url: String, param: NetworkManager.Payload, context: Context,
                             progressMessage: String? = null,
                             onSuccess: () -> Unit,
                             onError: (NetworkManager.Error, Boolean) -> Boolean = { _, _ -> false }) {
        // With a null progressMessage no dialog is shown, which is why each dismiss below uses ?.
        // on dialog.
        val dialog = if (progressMessage == null) null else showLoadingDialog(context, progressMessage)
        NetworkManager.postRequestWithURL(url, param) { result ->
            if (!result.ok()) {
                dialog?.dismiss()
                // The Boolean is always false here, because this call makes only one request.
                if (!onError(result.getError(), false)) {
                    showErrorDialogWithResponseErrorMessage(context, result.getError())
                }
                return@postRequestWithURL
            }

            val json = result.getResultAsJson()
            if (json == null) {
                dialog?.dismiss()
                showErrorDialogWithResponseErrorMessage(context, null)
                return@postRequestWithURL
            }

            // The profile is stored before the dialog closes and before onSuccess runs, so
            // onSuccess sees the updated settings.
            SettingData.sharedInstance().setUserProfile(json)
            dialog?.dismiss()
            onSuccess.invoke()
        }
    }

    /**
     * The same call with only a success handler, so that it can be given as a trailing lambda.
     */
    fun updateAccountWithURL(url: String, param: NetworkManager.Payload, context: Context, progressMessage: String?, onSuccess: () -> Unit) =
        updateAccountWithURL(url, param, context, progressMessage, onSuccess, { _, _ -> false })

    /**
     * Every button click only dismisses the alert. The flag picks showWeb, which shows the message
     * as web content, over the plain show.
     */
    @Suppress("SameParameterValue")
    private fun showErrorDialog(context: Context, errorMessage: String, isServicePeriodError: Boolean): AlertDialogFragment {
        val alertFragment = AlertDialogFragment()
        alertFragment.setClickListener { alert, _ ->
            alert.dismiss()
        }

        if (isServicePeriodError) {
            alertFragment.showWeb(getSupportFragmentManagerFrom(context), context.resources.getString(R.string.dialog_title_error), errorMessage, AlertDialogFragment.BUTTON_ID_OK)
        } else {
            alertFragment.show(getSupportFragmentManagerFrom(context), context.resources.getString(R.string.dialog_title_error), errorMessage, AlertDialogFragment.BUTTON_ID_OK)
        }
        return alertFragment
    }

    /**
     * Show Error Dialog
     */
    fun showErrorDialogWithResponseErrorMessage(context: Context, error: NetworkManager.Error?): AlertDialogFragment {

        // With a null error, the default string and the plain dialog are used. Otherwise the
        // error's own message is used, and only code 11100 selects the web dialog.
        var errorMessage: String = context.resources.getString(R.string.api_communicator_default_error_message)
        var isServicePeriodError = false // 利用可能期間外のエラーの場合はWebViewでErrorHTMLを表示する
        if (error != null) {
            errorMessage = error.message
            if (error.code == 11100) {
                isServicePeriodError = true
            }
        }

        return showErrorDialog(context, errorMessage, isServicePeriodError)
    }

    /**
     * Show Loading Dialog
     */
    @Suppress("SameParameterValue")
    private fun showLoadingDialog(context: Context, loadingMessage: String): DialogFragment {
        // Shown with BUTTON_ID_NONE and returned, so the caller has to dismiss it when its request
        // finishes.
        val alertFragment = AlertDialogFragment()
        alertFragment.show(
            getSupportFragmentManagerFrom(context),
            context.resources.getString(R.string.api_communicator_connecting_dialog_title),
            loadingMessage,
            AlertDialogFragment.BUTTON_ID_NONE
        )
        return alertFragment
    }

    internal fun getSupportFragmentManagerFrom(context: Context): FragmentManager {
        // The context must be a FragmentActivity. With any other context the cast throws
        // ClassCastException.
        return (context as FragmentActivity).supportFragmentManager
    }

    /**
     * Posts a new ownership for a product. line and linkageParams are sent only when non-blank,
     * and the three reaction fields only when reactionAndReferrer is given.
     */
    fun createOwnership(
            productId: Long,
            status: Ownership.Status,
            line: String? = null,
            linkageParams: String? = null,
            reactionAndReferrer: ReactionAndReferrer? = null,
            callback: (NetworkManager.Error?, Ownership?) -> Unit) {
        // The payload always has product_id and status. The optional fields are added only when
        // present.
        val payload = NetworkManager.Payload().also {
            it.put("product_id", productId)
            it.put("status", status.value)
            if (!line.isNullOrBlank()) it.put("line", line)
            if (!linkageParams.isNullOrBlank()) it.put("linkage_params", linkageParams)
            if (reactionAndReferrer != null) {
                it.put("action", reactionAndReferrer.action)
                it.put("referrer_type", reactionAndReferrer.referrerType)
                it.put("referrer_id", reactionAndReferrer.referrerId)
            }
        }
        NetworkManager.postRequestWithURL(ApplicationData.sharedInstance().apiOwnershipCreateURL(), payload) { result ->
            if (!result.ok()) {
                callback.invoke(result.getError(), null)
            } else {
                val json = result.getResultAsJson()
                // The ownership is null when the body isn't JSON or when getJSONObject gives null
                // for "ownership". In that case the callback gets (null, null).
                val ownership = json?.getJSONObject("ownership")?.let{ Ownership(it) }
                callback.invoke(null, ownership)
            }
        }
    }

    /**
     * Fetches one page of the articles feed. The callback runs on the main thread with the page,
     * or with the error.
     */
    fun getCurations(params: NetworkManager.Payload, callback: (NetworkManager.Error?, SafeJSONObject?) -> Unit) {
        // A successful response gives (null, resultAsJson), where the page can still be null if
        // the body isn't JSON. A failed one gives (error, null).
        NetworkManager.getRequestWithURL(ApplicationData.sharedInstance().apiCurationsURL(), params) { result ->
            if (result.ok()) callback(null, result.resultAsJson) else callback(result.error, null)
        }
    }
}
