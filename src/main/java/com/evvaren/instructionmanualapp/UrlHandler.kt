/*
 * Maps in-app and web links to screens: hookTorisetsuUrl splits a link into path segments and
 * dispatches on them to private helpers that start activities, show dialogs or call the API, and
 * returns whether the link was handled. isHookTarget gates both hookTorisetsuUrl and
 * canHandleUrlBeforeSignIn, so links it rejects are never dispatched. The constructor callbacks
 * let the host screen react: onRedirect takes redirect targets after ownership dialogs,
 * onShouldClose runs after some sign-in and task flows, and onTaskRequest decides new-task links.
 * Query strings are read through getQueryMap, and showCompleteDialog can feed a redirect_to value
 * back into hookTorisetsuUrl.
 */
package com.evvaren.instructionmanualapp

import android.net.Uri
import android.os.Build
import android.os.Handler
import androidx.fragment.app.FragmentActivity
import com.evvaren.instructionmanualapp.au.AuAuthActivity
import com.evvaren.instructionmanualapp.au.AuTermsOfUseActivity
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.common.InAppMessagingFragment
import com.evvaren.instructionmanualapp.common.ProductDetailsActivityLauncher
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.dataset.ReactionDataSet
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.dataset.TopTabDataSet
import com.evvaren.instructionmanualapp.model.ChannelOwnershipScreen
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.model.ProductDetailsContext
import com.evvaren.instructionmanualapp.mytokyogas.MyTokyoGasSettingsActivity
import com.evvaren.instructionmanualapp.ownerships.OwnershipListActivity
import com.evvaren.instructionmanualapp.productcontent.WebContentActivity
import com.evvaren.instructionmanualapp.productsearch.ProductSearchAction
import com.evvaren.instructionmanualapp.productsearch.ProductSearchActivity
import com.evvaren.instructionmanualapp.productsearch.UserProfileEditActivity
import com.evvaren.instructionmanualapp.settings.AccountSettingsActivity
import com.evvaren.instructionmanualapp.settings.AuthSelectActivity
import com.evvaren.instructionmanualapp.technicalsupport.TechnicalSupport
import com.evvaren.instructionmanualapp.technicalsupport.TechnicalSupportActivity
import java.net.MalformedURLException

/**
 * All three callbacks are optional. onRedirect is only read when a completion dialog closes and
 * its Boolean result is ignored, onShouldClose is invoked after the sign-in, link and task-created
 * flows, and onTaskRequest supplies the result for tasks/new links, which count as unhandled when
 * it is null.
 */
class UrlHandler (
    private val activity: FragmentActivity,
    private val onRedirect: ((Uri) -> Boolean)? = null,
    private val onShouldClose: (() -> Unit)? = null,
    private val onTaskRequest: ((String?) -> Boolean)? = null
){



    private fun moveToTop(){
        activity.startActivity(TopActivity.newIntent(activity))
    }

    /**
     * action is the first path segment of a register_ownership, show_product or edit_ownerships
     * link, and params is the already decoded "params" query value.
     */
    private fun moveToTopWithLinkageParams(action:String, params:String){
        activity.startActivity(
            TopActivity.newIntentWithLinkageParams(activity, action, params)
        )
    }

    private fun moveToTopWithTabLocation(location: TopTabDataSet.TabLocation) {
        activity.startActivity(TopActivity.newIntentToOpenTabLocation(activity, location))
    }

    private fun moveToOwned(){
        activity.startActivity(TopActivity.newIntentToOpenOwned(activity))
    }

    private fun moveToWishlist(){
        activity.startActivity(TopActivity.newIntentToOpenWishlist(activity))
    }

    private fun moveToArticles(){
        activity.startActivity(TopActivity.newIntentToOpenArticles(activity))
    }

    private fun moveToChannelWithChannelName(channelName:String){
        activity.startActivity(TopActivity.newIntentToOpenChannel(activity, channelName))
    }

    /**
     * Two dialog variants: the yes/no variant needs the continue-registration setting plus
     * non-null type and status, and any other combination falls back to the single OK variant. In
     * both variants the profile editor opens unless skipUserProfileEdit() says otherwise, and
     * onShouldClose runs last, after the dialog is dismissed and the next screen has been started.
     */
    private fun moveToTaskCreated(type: String?, status: String?) {

        val dialog = AlertDialogFragment()
        if (SettingData.sharedInstance().productRegistrationContinueRegistration && type != null && status != null) {
            // The lambda's dialog parameter shadows the outer val, and dismiss() is called on the
            // parameter before any navigation.
            dialog.setClickListener { dialog, buttonId ->
                dialog.dismiss()
                if (buttonId == AlertDialogFragment.BUTTON_ID_YES) {
                    // status is the raw "status" query string, and Ownership.Status.from converts
                    // it to the option that the product search should register.
                    searchProduct(Ownership.Status.from(status))
                } else if (!SettingData.sharedInstance().skipUserProfileEdit()){
                        registerUserProfile()
                }
                onShouldClose?.invoke()
            }

            dialog.show(
                activity.supportFragmentManager,
                activity.getString(R.string.product_search_task_created_dialog_title),
                activity.getString(R.string.product_search_task_created_dialog_continue_message),
                AlertDialogFragment.BUTTON_ID_YES or AlertDialogFragment.BUTTON_ID_NO
            )
        } else {
            // With only an OK button the clicked id is ignored, and the handler does not dismiss
            // the dialog itself.
            dialog.setClickListener { _, _ ->
                if (!SettingData.sharedInstance().skipUserProfileEdit()){
                    registerUserProfile()
                }
                onShouldClose?.invoke()
            }

            dialog.show(
                activity.supportFragmentManager,
                activity.getString(R.string.product_search_task_created_dialog_title),
                activity.getString(R.string.product_search_task_created_dialog_message),
                AlertDialogFragment.BUTTON_ID_OK
            )
        }
    }


    private fun registerUserProfile() {
        activity.startActivity(UserProfileEditActivity.newIntent(activity, true))
    }

    private fun searchProduct(option: Ownership.Status) {
        activity.startActivity(
            ProductSearchActivity.newIntent(
                activity,
                option,
                ProductSearchAction.REGISTER_OWNERSHIP
            )
        )
    }

    /**
     * Called with no argument when the link has no action segment after its first segment.
     */
    private fun moveToMyTokyoGas(action: MyTokyoGasSettingsActivity.Action = MyTokyoGasSettingsActivity.Action.DEFAULT) {
        activity.startActivity(TopActivity.newIntentToOpenMyTokyoGasSettingsWithAction(activity, action))
    }

    /**
     * This and the next three helpers invoke onShouldClose right after starting the new activity,
     * unlike the other navigation helpers.
     */
    private fun moveToAuSignIn(){
        activity.startActivity(AuthSelectActivity.newIntent(activity, AuthSelectActivity.Mode.AUID_ONLY))
        onShouldClose?.invoke()
    }

    private fun moveToAuLink(){
        activity.startActivity(AuTermsOfUseActivity.newIntent(activity, AuTermsOfUseActivity.NextActivity.LINK))
        onShouldClose?.invoke()
    }

    /**
     * authInfoKey is the third path segment of an au/signin link, passed through unchanged.
     */
    private fun moveToAuSignInDeprecated(authInfoKey: String){
        activity.startActivity(AuAuthActivity.newIntentDeprecated(activity, AuAuthActivity.Action.SIGNIN, authInfoKey))
        onShouldClose?.invoke()
    }

    private fun moveToAuLinkDeprecated(authInfoKey: String){
        activity.startActivity(AuAuthActivity.newIntentDeprecated(activity, AuAuthActivity.Action.LINK, authInfoKey))
        onShouldClose?.invoke()
    }

    /**
     * A null action becomes an empty string, so TopActivity always receives a non-null settings
     * action. The settings branch passes uri.fragment here, so for example ".../settings#signup"
     * gives "signup".
     */
    private fun moveToSetting(action: String?){
        activity.startActivity(TopActivity.newIntentToOpenSettings(activity, action ?: ""))
    }

    private fun moveToOpenIdInitialSignIn(sessionId: String) {
        activity.startActivity(AuthSelectActivity.newIntentForOpenIdInitialSignIn(activity, sessionId))
    }

    private fun moveToOpenIdSignIn(sessionId: String) {
        activity.startActivity(AuthSelectActivity.newIntentForOpenIdSignIn(activity, sessionId))
    }

    private fun moveToOpenIdSignUp(sessionId: String) {
        activity.startActivity(AuthSelectActivity.newIntentForOpenIdSignUp(activity, sessionId))
    }

    // accounts/以降のパスを公式サイトのURLに付け替えてWeb画面で開く
    private fun moveToWebOpenIdSignUp(uri: Uri) {
        val strUrl = uri.toString()
        val officialSiteUrl = ApplicationData.officialSiteURL()
        val officialSiteUrlAccounts = strUrl.substring(strUrl.indexOf("accounts/"))
        val uriInWeb: Uri = Uri.parse(officialSiteUrl + officialSiteUrlAccounts)
        activity.startActivity(WebContentActivity.newIntent(activity, uriInWeb))
    }

    private fun moveToOpenIdLink(sessionId: String) {
        activity.startActivity(AccountSettingsActivity.newIntentForOpenIdLink(activity, sessionId))
    }

    /**
     * The "a" and "o" query values become the launcher's alId and ownership id. A missing or
     * non-numeric value falls back to 0, so "?a=5&o=abc" yields alId 5 and ownership id 0.
     */
    private fun openProduct(productId: Long, query: Map<String, String>) {
        val productDetailsActivityLauncher = ProductDetailsActivityLauncher(activity)
        val alId = query["a"]?.toLongOrNull() ?: 0L
        val ownershipId = query["o"]?.toLongOrNull() ?: 0L
        productDetailsActivityLauncher.openWithIds(
            productId,
            ownershipId,
            alId,
            ProductDetailsContext.Direct
        )
    }

    /**
     * Always returns true, even when the link is refused or the request fails, because every path
     * ends by showing a dialog. The same dialog instance is handed to showCompleteDialog whichever
     * path ends the flow.
     */
    private fun createOwnership(pId:Long, status:Ownership.Status, uri: Uri):Boolean{
        val dialog = AlertDialogFragment()
        // A like is refused when either the ownership data set or the reaction data set already
        // records the product as liked. A purchase is refused only when the ownership data set
        // already marks it as owned.
        if(status == Ownership.OWNERSHIP_STATUS_NOT_OWNED &&
            (OwnershipDataSet.dataSet().liked(pId) ||
                    ReactionDataSet.reactionDataSet().liked(pId))){
            showCompleteDialog(dialog, activity.resources.getString(R.string.url_hook_liked_failed), uri)
            return true
        }else if(status == Ownership.OWNERSHIP_STATUS_OWNED &&
            OwnershipDataSet.dataSet().owned(pId)){
            showCompleteDialog(dialog, activity.resources.getString(R.string.url_hook_bought_failed), uri)
            return true
        }
        // The loading dialog has no buttons and stays up until the API callback dismisses it, both
        // on success and on error.
        val loadingDialog = AlertDialogFragment()
        loadingDialog.show(activity.supportFragmentManager, activity.resources.getString(R.string.url_hook_liked_title),
                activity.resources.getString(R.string.url_hook_liked_loading), AlertDialogFragment.BUTTON_ID_NONE)
        APICommunicator.createOwnership(pId, status, null, null, null) { error, ownership ->
            loadingDialog.dismiss()
            if (error != null) {
                // An API error shows only the error message with a close button, so the
                // redirect_to value in the link is not followed on failure.
                AlertDialogFragment().showMessageWithCloseButton(activity, error.message)
            }else if(status == Ownership.OWNERSHIP_STATUS_NOT_OWNED){
                showCompleteDialog(dialog, activity.resources.getString(R.string.url_hook_liked_success), uri)

            }else{
                showCompleteDialog(dialog, activity.resources.getString(R.string.url_hook_bought_success), uri)
            }
        }
        return true
    }

    /**
     * tabName is built from the two path segments, so channels/news/ownerships/top gives
     * "channels/news/ownerships/top", and it is passed to the list screen together with the
     * fetched screen definition.
     */
    private fun openChannelOwnerships(channelName: String, screenName: String) {
        val tabName = "channels/$channelName/ownerships/$screenName"
        NetworkManager.postRequestWithURL(
            ApplicationData.sharedInstance().apiChannelOwnershipScreenUrl(
                channelName,
                screenName
            ),
            null,
            false, true
        ) { response ->
            if (response.ok()) {
                // A response with no JSON body, no style or no query params ends the callback
                // silently: no screen opens and no error is shown.
                val json = response.resultAsJson ?: return@postRequestWithURL
                val screen = ChannelOwnershipScreen(json)

                screen.style ?: return@postRequestWithURL
                screen.queryParams ?: return@postRequestWithURL

                val intent = OwnershipListActivity.newIntent(
                    activity,
                    screen.displayName,
                    tabName,
                    screen.style,
                    screen.queryParams,
                    ProductDetailsContext.ChannelOwnershipScreen(screen)
                )
                activity.startActivity(intent)
            } else {
                // A non-ok response shows response.error.message in a dialog with a close button
                // instead of opening the list.
                AlertDialogFragment().showMessageWithCloseButton(activity, response.error.message)
            }
        }
    }
    /**
     * The request payload carries the menu feature and ownership_id, with 0 standing in for a
     * missing ownership. The activity itself still receives the nullable ownershipId unchanged.
     */
    private fun openTechnicalSupport(function_id: Long, ownershipId: Long?) {
        val payload = NetworkManager.Payload().apply {
            put("feature", TechnicalSupport.Feature.MENU.str)
            put("ownership_id", ownershipId ?: 0L)
        }

        NetworkManager.postRequestWithURL(
            ApplicationData.sharedInstance().technicalSupportStartURL(function_id),
            payload,
            false
        ) { response ->
            if (response.ok()) {
                val json = response.resultAsJson ?: return@postRequestWithURL
                // getStringOrBlank is used for both keys, so the support screen opens even when
                // title or image_url is absent from the response.
                val title = json.getStringOrBlank("title")
                val imageUrl = json.getStringOrBlank("image_url")
                val intent = TechnicalSupportActivity.newIntent(
                    activity.applicationContext,
                    function_id,
                    ownershipId,
                    title,
                    imageUrl
                )
                activity.startActivity(intent)
            } else {
                AlertDialogFragment().showMessageWithCloseButton(activity, response.error.message)
            }
        }
    }

    /**
     * firstLaunch comes from the hookTorisetsuUrl argument, which is false when the call comes
     * from a completion dialog redirect. It selects the initial-sign-in mode instead of the plain
     * one.
     */
    private fun moveToDocomoSignIn(firstLaunch: Boolean) {
        if (firstLaunch) {
            activity.startActivity(
                AuthSelectActivity.newIntent(
                    activity.applicationContext,
                    AuthSelectActivity.Mode.INITIAL_SIGN_IN_DOCOMO_ONLY
                )
            )
        } else {
            activity.startActivity(
                AuthSelectActivity.newIntent(
                    activity.applicationContext,
                    AuthSelectActivity.Mode.DOCOMO_ONLY
                )
            )
        }
    }

    /**
     * With the default null, no account type is linked automatically. The docomo/signin branch
     * passes DOCOMO when the user is already signed in.
     */
    private fun moveToAccountLink(authType: AccountSettingsActivity.AuthType? = null) {
        activity.startActivity(
            AccountSettingsActivity.newIntent(
                activity.applicationContext,
                autoLinkAuthType = authType
            )
        )
    }

    /**
     * unclosable is true only when the popup link carried unclosable=1.
     */
    private fun showInAppMessage(uri: Uri, unclosable: Boolean) {
        InAppMessagingFragment.showPopup(activity.supportFragmentManager, uri, unclosable)
    }

    //完了ダイアログを表示し、閉じたときにredirect_toがあればそちらへ遷移する
    private fun showCompleteDialog(dialogFragment: AlertDialogFragment, message:String, uri: Uri){
        // BUTTON_ID_NONE leaves the user no button to close the dialog, so the delayed dismiss
        // below is what closes it after DIALOG_DISMISS_TIME milliseconds.
        dialogFragment.show(
            activity.supportFragmentManager,
            activity.resources.getString(R.string.url_hook_liked_title),
            message,
            AlertDialogFragment.BUTTON_ID_NONE
        )
        Handler().postDelayed({
            dialogFragment.dismiss()
        }, DIALOG_DISMISS_TIME.toLong())
        // The listener is registered after show() but well before the delayed dismiss can fire, so
        // the redirect still runs after the automatic close.
        dialogFragment.setOnDismissListener {
            try{
                val queryInDictionary = getQueryMap(uri.encodedQuery)
                if(queryInDictionary.containsKey("redirect_to")){
                    val redirectTo = queryInDictionary["redirect_to"]
                    val redirectUri = Uri.parse(redirectTo)
                    when {
                        onRedirect != null -> {
                            onRedirect.invoke(redirectUri)
                        }
                        else -> {
                            // Without an onRedirect callback the target goes back through
                            // hookTorisetsuUrl with firstLaunch false. Its Boolean result is
                            // discarded, so a target that isn't a hook link is silently ignored.
                            hookTorisetsuUrl(redirectUri, false)
                        }
                    }
                }
            }catch (e: MalformedURLException){
                e.printStackTrace()
            }
        }
    }

    // アプリ内で処理する対象のURIかを判定する
    fun isHookTarget(uri: Uri): Boolean {
        // Custom-scheme links are accepted for any host or path. http and https links are accepted
        // only for a host that isTorisetsuHost approves or that equals the official static-pages
        // host.
        when(uri.scheme) {
            "http", "https" -> {
                if (NetworkManager.isTorisetsuHost(uri.host) ||
                        uri.host ==
                        ApplicationData
                            .officialSiteUrlHostOnStaticPages()) {
                    return true
                }
            }
            "biz.torisetsu.app", "app" -> {
                return true
            }
        }

        return false
    }

    /**
     * Returns true when the link was consumed here and false when the caller should handle it.
     * Most branches navigate and return true, and a few return true without navigating.
     */
    fun hookTorisetsuUrl(uri: Uri, firstLaunch: Boolean = false): Boolean {
        if (!isHookTarget(uri)) {
            return false
        }

        val pathComponents = when(uri.scheme) {
            "http", "https" -> uri.pathSegments
            else -> uri.schemeSpecificPart.substringBefore("?")
                .split("/")
                .filter { it.isNotBlank() }
        }

        return when (pathComponents.getOrNull(0)) {
            "products" -> {
                val query = getQueryMap(uri.encodedQuery)
                when (pathComponents.getOrNull(1)) {
                    "search" -> {
                        // status takes precedence over category. Only "not_owned" or "wished"
                        // selects NOT_OWNED, and any other value, or no value at all, searches
                        // with OWNED.
                        val category = query["status"] ?: query["category"]
                        val option =
                            if (category == "not_owned" || category == "wished")
                                Ownership.OWNERSHIP_STATUS_NOT_OWNED
                            else
                                Ownership.OWNERSHIP_STATUS_OWNED

                        searchProduct(option)
                        true
                    }
                    else -> {
                        val productId =
                            try {
                                // A non-numeric id such as products/abc returns false from the
                                // whole of hookTorisetsuUrl, not just from this branch.
                                pathComponents[1].toLong()
                            } catch (e: NumberFormatException) {
                                e.printStackTrace()
                                return false
                            }

                        // products/12 opens product 12 with its a/o query values,
                        // products/12/bought and products/12/like create an ownership, and any
                        // other fourth-level word is left unhandled.
                        when (pathComponents.getOrNull(2)) {
                            "bought" -> createOwnership(productId, Ownership.OWNERSHIP_STATUS_OWNED, uri)
                            "like" -> createOwnership(productId, Ownership.OWNERSHIP_STATUS_NOT_OWNED, uri)
                            null -> {
                                openProduct(productId, query)
                                true
                            }
                            else -> false
                        }
                    }
                }
            }
            "wishlist" -> {
                moveToWishlist()
                true
            }
            "articles" -> {
                moveToArticles()
                true
            }
            "docomo" -> {
                when (pathComponents.getOrNull(1)) {
                    "signin" -> {
                        // A signed-in user is sent to account linking rather than to the sign-in
                        // screen.
                        if (SettingData.sharedInstance().isSignedIn()) {
                            // SignIn済みの場合は連携メニューに遷移する。
                            moveToAccountLink(AccountSettingsActivity.AuthType.DOCOMO)
                        } else {
                            moveToDocomoSignIn(firstLaunch)
                        }
                        true
                    }
                    else -> false
                }
            }
            "au" -> {
                when (pathComponents.getOrNull(1)) {
                    "signin" -> {
                        // A third segment selects the variant that takes an auth info key. For
                        // example au/signin/k1 passes "k1", while plain au/signin opens the
                        // sign-in mode selector.
                        val autDeprecatedAuthInfoKey = pathComponents.getOrNull(2)
                        if (autDeprecatedAuthInfoKey == null) {
                            moveToAuSignIn()
                        } else {
                            moveToAuSignInDeprecated(autDeprecatedAuthInfoKey)
                        }
                        true
                    }
                    "link" -> {
                        val auDeprecatedAuthInfoKey = pathComponents.getOrNull(2)
                        if (auDeprecatedAuthInfoKey == null) {
                            moveToAuLink()
                        } else {
                            moveToAuLinkDeprecated(auDeprecatedAuthInfoKey)
                        }
                        true
                    }
                    else -> false
                }
            }
            "mytokyogas" -> {
                // targetAction picks one of four actions. A missing segment opens the default
                // settings, and any other segment starts nothing while the branch still returns
                // true.
                val query = getQueryMap(uri.encodedQuery)

                val targetAction = pathComponents.getOrNull(1)

                when (targetAction) {
                    "update" -> moveToMyTokyoGas(MyTokyoGasSettingsActivity.Action.UPDATE)
                    "signin" -> moveToMyTokyoGas(MyTokyoGasSettingsActivity.Action.SIGNIN)
                    "link" -> moveToMyTokyoGas(MyTokyoGasSettingsActivity.Action.LINK)
                    "unlink" -> moveToMyTokyoGas(MyTokyoGasSettingsActivity.Action.UNLINK)
                    null -> moveToMyTokyoGas()
                }

                true
            }
            "accounts" ->{
                // The subpaths map to settings actions: nothing gives no action, login and signin
                // both give "signin", signup gives "signup", and cancel_membership gives
                // "cancel_membership".
                when (pathComponents.getOrNull(1)) {
                    null -> {
                        moveToSetting(null)
                        true
                    }
                    "login", "signin" -> {
                        moveToSetting("signin")
                        true
                    }
                    "signup" -> {
                        moveToSetting("signup")
                        true
                    }
                    "email" -> {
                        // email/edit opens the email editor, and email/signup with nothing after
                        // it opens settings with no action. email/signup followed by more segments
                        // is unhandled, and any other email subpath, or none, opens settings with
                        // no action.
                        when(pathComponents.getOrNull(2)){
                            "edit" -> {
                                moveToSetting("email_edit")
                                true
                            }
                            "signup" -> {
                                when(pathComponents.getOrNull(3)){
                                    null -> {
                                        moveToSetting(null)
                                        true
                                    }
                                    else -> false
                                }
                            }
                            else -> {
                                moveToSetting(null)
                                true
                            }
                        }
                    }
                    "oidc" -> {
                        when(pathComponents.getOrNull(2)) {
                            "signup" -> {
                                // スキームが app で終わる場合のみWeb版のサインアップ画面を開く
                                if (pathComponents.getOrNull(3) != null && "${uri.scheme}".endsWith("app")) {
                                    moveToWebOpenIdSignUp(uri)
                                    true
                                } else {
                                    false
                                }
                            }
                            else -> false
                        }
                    }

                    "cancel_membership" ->{
                        moveToSetting("cancel_membership")
                        true
                    }
                    else -> false
                }

            }
            "signin" -> {
                // The segment is always "signin" here, so this matches the accounts/signin case.
                moveToSetting(pathComponents[0])
                true
            }
            "oidc" -> {
                when (pathComponents.getOrNull(1)) {
                    "sessions" -> {
                        val sessionId = pathComponents.getOrNull(2)
                        if (sessionId == null) {
                            false
                        } else {
                            // The fourth segment selects the OpenID flow for the session id.
                            // "undefined" chooses by current state: a signed-in user links the
                            // account, a coachmark tutorial status of 0 gives the initial sign-in,
                            // and anything else gives the plain sign-in.
                            when (pathComponents.getOrNull(3)) {
                                "undefined" -> {
                                    when {
                                        SettingData.sharedInstance().isSignedIn() -> {
                                            moveToOpenIdLink(sessionId)
                                        }
                                        SettingData.sharedInstance().coachmarkTutorialStatus() == 0 -> {
                                            moveToOpenIdInitialSignIn(sessionId)
                                        }
                                        else -> {
                                            moveToOpenIdSignIn(sessionId)
                                        }
                                    }
                                    true
                                }
                                "signin" -> {
                                    moveToOpenIdSignIn(sessionId)
                                    true
                                }
                                "signup" -> {
                                    moveToOpenIdSignUp(sessionId)
                                    true
                                }
                                "link" -> {
                                    moveToOpenIdLink(sessionId)
                                    true
                                }
                                "initial" -> {
                                    moveToOpenIdInitialSignIn(sessionId)
                                    true
                                }
                                else -> false
                            }
                        }
                    }
                    else -> false
                }
            }
            "register_ownership",
            "show_product",
            "edit_ownerships" -> {
                // The branch reports the link as handled even when the "params" query is missing,
                // in which case nothing opens.
                val query = getQueryMap(uri.encodedQuery)
                if(query.containsKey("params")){
                    moveToTopWithLinkageParams(pathComponents[0], query.getValue("params"))
                }
                true
            }
            "notifications" -> {
                moveToTopWithTabLocation(TopTabDataSet.TabLocation.NOTIFICATIONS)
                true
            }
            "channels" -> {
                // Both channel branches need the channel name, and the ownerships branch also
                // needs a screen name. A link missing either returns false from hookTorisetsuUrl.
                val channelName = pathComponents.getOrNull(1) ?: return false
                when(pathComponents.getOrNull(2)) {
                    null -> {
                        moveToChannelWithChannelName(channelName)
                        true
                    }
                    "ownerships" -> {
                        val screenName = pathComponents.getOrNull(3) ?: return false
                        openChannelOwnerships(channelName, screenName)
                        true
                    }
                    else -> false
                }
            }
            "settings" -> {
                moveToSetting(uri.fragment)
                true
            }
            "owned" -> {
                moveToOwned()
                true
            }
            "popup" -> {
                val query = getQueryMap(uri.encodedQuery)
                // Only the exact value "1" makes the popup unclosable, so "true" or "yes" do not.
                val unclosable = query["unclosable"] == "1"
                val url = query["url"]

                // A missing or blank url parameter makes the popup link itself the content passed
                // to the fragment. Otherwise the parsed url value is passed instead.
                if (url.isNullOrBlank()) {
                    showInAppMessage(uri, unclosable)
                } else {
                    val parsedUri = Uri.parse(url)
                    showInAppMessage(parsedUri, unclosable)
                }

                true
            }
            "tasks" -> {
                when (pathComponents.getOrNull(1)) {
                    "new" -> when (pathComponents.getOrNull(2)) {
                        null -> {
                            val query = getQueryMap(uri.encodedQuery)
                            // The host's onTaskRequest receives the "type" query value, possibly
                            // null, and its answer becomes the result. Without a callback the link
                            // counts as unhandled.
                            onTaskRequest?.invoke(query["type"])
                                ?: false
                        }
                        "complete" -> {
                            val query = getQueryMap(uri.encodedQuery)
                            moveToTaskCreated(query["type"], query["status"])
                            true
                        }
                        else -> false
                    }
                    else -> false
                }
            }
            "services" -> {
                when (pathComponents.getOrNull(1)) {
                    "programs" -> {
                        // Only services/programs/<any>/contracts/new on Android versions below O
                        // is intercepted, with a version error dialog. Every other programs link
                        // returns false, so the caller handles it.
                        if (pathComponents.getOrNull(3) == "contracts") {
                            if (pathComponents.getOrNull(4) == "new" && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                val alertDialogFragment = AlertDialogFragment()
                                alertDialogFragment.showMessageWithCloseButton(
                                    activity,
                                    activity.getString(R.string.technical_support_min_android_version_error, "8.0")
                                )
                                return true
                            }
                        }
                        false
                    }
                    "technical_support" -> {
                        // services/technical_support/<id>/start needs a numeric id, and a
                        // non-numeric one returns false. The optional "o" query becomes the
                        // ownership id, or null when absent or not numeric.
                        val id = pathComponents.getOrNull(2) ?: return false

                        when (pathComponents.getOrNull(3)) {
                            "start" -> {
                                val query = getQueryMap(uri.encodedQuery)
                                openTechnicalSupport(id.toLongOrNull() ?: return false, query["o"]?.toLongOrNull())
                                true
                            }
                            else -> false
                        }

                    }
                    else -> false
                }
            }
            "app" -> true
            // With no path segment the top screen opens, and the branch still returns false.
            null -> {
                moveToTop()
                false
            }
            else -> false
        }
    }

    /**
     * ログイン処理前でも処理するリンクかを判定する
     * @param url URL
     * @return true:処理する/false:処理しない
     */
    fun canHandleUrlBeforeSignIn(url: Uri): Boolean {
        // Only docomo/signin is accepted before sign-in. http and https links are checked on their
        // path segments, and custom schemes go through the same segment splitting as
        // hookTorisetsuUrl.
        if (!isHookTarget(url)) {
            return false
        }

        when(url.scheme) {
            "http", "https" ->
                return url.pathSegments.getOrNull(0) == "docomo"
                        && url.pathSegments.getOrNull(1) == "signin"
        }

        val pathComponents =
            url.schemeSpecificPart.substringBefore("?")
            .split("/")
            .filter { it.isNotBlank() }

        return pathComponents.getOrNull(0) == "docomo"
            && pathComponents.getOrNull(1) == "signin"
    }

    /**
     * Splits on "&" and then on the first "=", percent-decoding the key and the value. Pairs
     * without a value are dropped and a later duplicate key overwrites an earlier one, so
     * "a=1&b=&c&a=x=y" gives {a: "x=y"}. A null or blank query gives an empty map.
     */
    private fun getQueryMap(query: String?): MutableMap<String, String>{
        val queryMap = hashMapOf<String, String>()
        if (query == null || query.isBlank()) {
            return queryMap
        }
        val pairs = query.split("&").dropLastWhile { it.isEmpty() }.toTypedArray()
        for (pair in pairs) {
            val parts = pair.split("=".toRegex(), 2).dropLastWhile { it.isEmpty() }.toTypedArray()
            if(parts.count() > 1)
                queryMap[Uri.decode(parts[0])] = Uri.decode(parts[1])
        }

        return queryMap
    }

    companion object {
        /**
         * Milliseconds, since Handler.postDelayed takes a delay in milliseconds, so the completion
         * dialog closes itself after three seconds.
         */
        const val DIALOG_DISMISS_TIME = 3000
    }
}
