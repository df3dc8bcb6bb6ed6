/*
 * Builds a settings screen by appending groups of tappable rows to a container view, where each
 * row's handler starts another activity, an external app or a web page. onViewCreated builds the
 * rows and keeps the ones whose visibility or label depends on sign-in state, and refresh updates
 * those rows from the shared SettingData. onStart marks that a fetch is needed and onResume runs
 * it: the home API call refreshes the rows on success and notifies onUpdateSettings. doAction lets
 * the host ask for an action such as sign-in; if the view does not exist yet, the action is stored
 * and replayed from onViewCreated.
 */
package com.evvaren.instructionmanualapp.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.ApiCommunicationService
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.au.AuSettingsActivity
import com.evvaren.instructionmanualapp.channels.SubscribableChannelSelectActivity
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.mytokyogas.MyTokyoGasSettingsActivity
import com.evvaren.instructionmanualapp.productcontent.WebContentActivity
import com.evvaren.instructionmanualapp.productsearch.UserProfileEditActivity
import com.evvaren.instructionmanualapp.tutorial.TutorialActivity
import com.evvaren.instructionmanualapp.util.EventTracker

class SettingsFragment : Fragment(R.layout.fragment_settings) {

    companion object {
        private const val TAG = "SettingsFragment"
        /**
         * These request codes are passed to startActivityForResult for the profile edit screen and
         * the screen opened by onMyTokyoGasPageClicked.
         */
        private const val REQCODE_USER_PROFILE = 1
        private const val REQCODE_MYTOKYOGAS_PAGE = 2

        private const val EXTRA_ACTION = "action"

        fun newInstance(): SettingsFragment = SettingsFragment()
    }

    /**
     * Container that addView and addGroup append to, so the order of the calls in onViewCreated is
     * the on-screen order of the rows.
     */
    private lateinit var bodyRoot: ViewGroup

    /**
     * Holds the fragment's context as of onViewCreated, which is not necessarily the application
     * context. doAction checks whether it is initialized to tell if the view has been built.
     */
    private lateinit var applicationContext: Context

    /**
     * Invoked after every successful home API fetch, even when the fragment is no longer added.
     */
    var onUpdateSettings: (() -> Unit)? = null
    /**
     * Invoked only when the account settings screen returns true through the result contract.
     */
    var onAccountSettingsChanged: (() -> Unit)? = null

    /**
     * Set in each onStart and cleared in the next onResume, so a fetch runs once per start and not
     * again when the fragment only pauses and resumes.
     */
    private var fetchNeeded: Boolean = false


    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment reaches the created state. The contract takes an optional Action and yields a
     * Boolean.
     */
    private val accountSettingActivityLauncher: ActivityResultLauncher<AccountSettingsActivity.Action?> =
        registerForActivityResult(AccountSettingsActivity.ResultContract()) {
            if (it) onAccountSettingsChanged?.invoke()
        }

    /**
     * Only the latest action requested before the view existed is kept here; an earlier one is
     * overwritten.
     */
    private var pendingAction: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bodyRoot = view.findViewById(R.id.bodyRoot)

        // This must be set before the replay below, because doAction checks it with isInitialized;
        // without it the pending action would just be stored again.
        applicationContext = context!!

        // An action requested by doAction before this fragment's view was created is run here, once.
        // doAction clears pendingAction when it runs.
        pendingAction?.let {
            // The replay runs before any rows exist, which works because the handlers only start
            // activities and read SettingData.
            doAction(it)
        }

        // Added before any group, so the sign-in status view sits above all rows.
        signInStatus = addView(AccountSwitchingActivity.SignInStatusView(applicationContext))

        run {
            val group = addGroup()
            // These four rows are kept in fields because refresh switches their visibility on
            // sign-in state.
            itemSignUp = group.addItem(getString(R.string.settings_item_registration)) { onSignUpPageClicked() }
            itemSignIn = group.addItem(getString(R.string.settings_item_sign_in)) { onSignInPageClicked() }
            itemAccountSettings = group.addItem(getString(R.string.settings_item_account_settings)) { onAccountSettingPageClicked() }
            itemServices = group.addItem(getString(R.string.settings_item_service_groups)) { onServiceGroupsPageClicked() }
        }

        run {
            val group = addGroup()
            itemMyTokyogasMenu = group.addItem(getString(R.string.settings_item_mytokyogas_menu)) { onMyTokyoGasPageClicked() }
            itemAuMenu = group.addItem(getString(R.string.settings_item_au_menu)) { onAuSigninClicked() }
            // This label is only the initial text; refresh replaces it according to
            // hasAnyLinkages.
            itemTorisetsuLinkage = group.addItem(getString(R.string.settings_item_torisetsu_linkage_list)) { onTorisetsuLinkagePageClicked() }
            group.addItem(getString(R.string.settings_item_change_profile)) { onProfilePageClicked() }
        }
        run {
            val group = addGroup()
            group.addItem(getString(R.string.settings_item_notification_setting)) { onNotificationSettingClicked() }
            group.addItem(getString(R.string.settings_item_cache_setting)) { onCacheSettingMenuClicked() }
            group.addItem(getString(R.string.settings_item_other_settings)) { openOtherSettings() }
        }

        run {
            val group = addGroup()
            group.addItem(getString(R.string.settings_item_add_channel_subscribed)) { onSubscribeChannelClicked() }
        }

        run {
            val group = addGroup()
            group.addItem(getString(R.string.settings_item_tutorial)) { onTutorialClicked() }
            group.addItem(getString(R.string.settings_item_userguide)) { onUserGuideClicked() }
            group.addItem(getString(R.string.settings_item_help)) { onHelpClicked() }
            group.addItem(getString(R.string.settings_item_registoration_product)) { onSupportedProductsPageClicked() }
        }

        run {
            val group = addGroup()
            group.addItem(getString(R.string.settings_item_official_page)) { onOfficialSiteClicked() }
            group.addItem(getString(R.string.settings_item_facebook_page)) { onFacebookPageClicked() }
            group.addItem(getString(R.string.settings_item_twitter_account)) { onTwitterPageClicked() }
        }

        run {
            val group = addGroup()
            group.addItem(getString(R.string.settings_item_evaluation_app)) { onRateApplicationClicked() }
            group.addItem(getString(R.string.settings_item_about_app)) { onAboutAppClicked() }
        }

        // イベント送信

        EventTracker.Event.SettingsOpen().send()
        // Called so the rows show the cached state at once, before the fetch started from onResume
        // returns.
        refresh()

    }

    private lateinit var itemMyTokyogasMenu: SettingsBaseActivity.ItemView
    private lateinit var itemAuMenu: SettingsBaseActivity.ItemView
    private lateinit var itemSignUp: SettingsBaseActivity.ItemView
    private lateinit var itemSignIn: SettingsBaseActivity.ItemView
    private lateinit var itemAccountSettings: SettingsBaseActivity.ItemView
    private lateinit var itemServices: SettingsBaseActivity.ItemView
    private lateinit var itemTorisetsuLinkage: SettingsBaseActivity.ItemView

    private lateinit var signInStatus: AccountSwitchingActivity.SignInStatusView

    /**
     * Needs onViewCreated to have run, since it touches the lateinit row fields. When signed in,
     * account settings and services are shown and sign-up and sign-in are gone; when signed out,
     * it is the reverse. The two menu rows are always visible.
     */
    private fun refresh() {
        val settingData = SettingData.sharedInstance()
        signInStatus.setSigninStatus(settingData)

        itemMyTokyogasMenu.visibility = visibleIfTrue(true)
        itemAuMenu.visibility = visibleIfTrue(true)

        itemAccountSettings.visibility = visibleIfTrue(settingData.isSignedIn()) // アカウント設定
        itemSignUp.visibility = visibleIfTrue(!settingData.isSignedIn()) // 登録ページ
        itemSignIn.visibility = visibleIfTrue(!settingData.isSignedIn()) // サインインページ

        itemServices.visibility = visibleIfTrue(settingData.isSignedIn()) // サービスグループ設定

        // The same hasAnyLinkages test picks the screen in onTorisetsuLinkagePageClicked, so the
        // label and the destination stay in step.
        itemTorisetsuLinkage.label =
            getString(if (settingData.hasAnyLinkages()) R.string.settings_item_torisetsu_linkage_list else R.string.settings_item_torisetsu_linkage_edit)
    }

    /**
     * Returns its argument with its concrete type, so callers can store the view in a typed field.
     */
    private fun <V : View> addView(v: V): V {
        bodyRoot.addView(v)
        return v
    }

    private fun fetch() {
        APICommunicator.invokeHomeApi({
            // The response can arrive after the fragment is detached, so the views are refreshed
            // only while it is added.
            if (isAdded) refresh()
            onUpdateSettings?.invoke()
        }, { e ->
            if (!e.isOffline && isResumed) {
                activity?.let {
                    AlertDialogFragment()
                        .showMessageWithCloseButton(it, e.message)
                }
            }
        })
    }

    /**
     * GONE rather than INVISIBLE, so hidden rows take no space; for example, visibleIfTrue(false)
     * gives View.GONE.
     */
    private fun visibleIfTrue(visible: Boolean): Int =
        if (visible) View.VISIBLE else View.GONE

    /**
     * Safe to call before the view exists. Without a context or before the view is created the
     * action is only stored, and only the latest one is kept. Unknown action strings do nothing.
     */
    fun doAction(action: String) {

        // A non-null context with an uninitialized applicationContext means the fragment is
        // attached but onViewCreated has not run yet.
        if (this.context == null || !this::applicationContext.isInitialized) {
            this.pendingAction = action
            return
        } else {
            // Cleared so that onViewCreated does not replay an action that has already been
            // handled.
            this.pendingAction = null
        }

        when (action) {
            "signin" -> {
                // "signin" and "signup" are ignored when already signed in, and "email_edit" is
                // ignored when signed out. "cancel_membership" and "cache" always run.
                if (!SettingData.sharedInstance().isSignedIn()) onSignInPageClicked()
            }
            "signup" -> {
                if (!SettingData.sharedInstance().isSignedIn()) onSignUpPageClicked()
            }
            "cancel_membership" -> {
                onCancelMembershipPageClicked()
            }
            "cache" -> {
                onCacheSettingMenuClicked()
            }
            "email_edit" -> {
                if (SettingData.sharedInstance().isSignedIn()) onAccountSettingPageClicked(
                    AccountSettingsActivity.Action.EMAIL_EDIT
                )
            }
        }
    }

    private fun addGroup(title: String? = null, description: String? = null): SettingsBaseActivity.GroupView {
        // Uses requireContext, which throws if the fragment is detached. Every call in this class
        // omits the title and the description, so both stay null.
        return SettingsBaseActivity.GroupView(requireContext()) { }
            .also {
                it.title = title;
                it.description = description;
                addView(it)
            }
    }

    override fun onStart() {
        super.onStart()

        // Only marks the fetch as needed here and refreshes from local data; the network call
        // waits for onResume.
        fetchNeeded = true
        refresh()
    }

    override fun onResume() {
        super.onResume()

        if (fetchNeeded) {
            fetchNeeded = false
            fetch()
        }
    }

    private fun onTutorialClicked() {
        EventTracker.Event.SettingsOpenTorisetsuTutorial().send()
        startActivity(TutorialActivity.newIntent(applicationContext, TutorialActivity.TutorialType.APP))
    }

    private fun onUserGuideClicked() {
        val title = applicationContext.resources.getString(R.string.settings_user_guide)
        val url = Uri.parse(ApplicationData.sharedInstance().userGuideURL())
        startActivity(
            WebContentActivity.newIntent(applicationContext, url, title)
        )
    }

    private fun onHelpClicked() {
        EventTracker.Event.SettingsOpenHelp().send()
        val title = applicationContext.resources.getString(R.string.settings_help)
        val url = Uri.parse(ApplicationData.sharedInstance().helpURL())
        startActivity(
            WebContentActivity.newIntent(applicationContext, url, title)
        )
    }

    private fun onCacheSettingMenuClicked() {
        startActivity(CacheSettingsActivity.newIntent(applicationContext))
    }

    private fun openOtherSettings() {
        startActivity(OtherSettingsActivity.newIntent(applicationContext))
    }

    private fun onOfficialSiteClicked() {
        EventTracker.Event.SettingsOpenOfficialSite().send()
        val url =
            Uri.parse(ApplicationData.sharedInstance().officialSiteAppURL())
        startActivity(Intent(Intent.ACTION_VIEW, url))
        // Started through activity, so it is skipped if the fragment has no host activity.
        activity?.startService(ApiCommunicationService.newIntent(applicationContext))
    }

    private fun onFacebookPageClicked() {
        try {
            val url = Uri.parse(ApplicationData.sharedInstance().facebookAppURL())
            val intent = Intent(Intent.ACTION_VIEW, url)
            // Restricting the intent to one package makes startActivity throw if that app is
            // missing, and the catch then opens the web page URL without a package. The tracking
            // event after startActivity is sent only when the app launch succeeds.
            intent.setPackage("com.facebook.katana")
            startActivity(intent)
            activity?.startService(ApiCommunicationService.newIntent(applicationContext))
            EventTracker.Event.SettingsOpenOfficialFacebook().send()
        } catch (e: java.lang.Exception) {
            val url = Uri.parse(ApplicationData.sharedInstance().facebookPageURL())
            startActivity(Intent(Intent.ACTION_VIEW, url))
            activity?.startService(ApiCommunicationService.newIntent(applicationContext))
        }
    }

    private fun onTwitterPageClicked() {
        try {
            val url = Uri.parse(ApplicationData.sharedInstance().twitterAppURL())
            val intent = Intent(Intent.ACTION_VIEW, url)
            // Same pattern as the Facebook handler: app-only intent first, then the web URL if
            // launching the app throws; the event is sent only on the app path.
            intent.setPackage("com.twitter.android")
            startActivity(intent)
            activity?.startService(ApiCommunicationService.newIntent(applicationContext))
            EventTracker.Event.SettingsOpenOfficialTwitter().send()
        } catch (e: java.lang.Exception) {
            val url = Uri.parse(ApplicationData.sharedInstance().twitterPageURL())
            startActivity(Intent(Intent.ACTION_VIEW, url))
            activity?.startService(ApiCommunicationService.newIntent(applicationContext))
        }
    }

    private fun onFaAboutSmklClicked() {
        // スマっとリモコンWebについて
        val title =
            applicationContext.resources.getString(R.string.fa_product_detail_about_smkl)
        val url = Uri.parse(ApplicationData.sharedInstance().faAboutSmklURL())
        startActivity(
            WebContentActivity.newIntent(applicationContext, url, title)
        )
    }

    private fun onMyTokyoGasPageClicked() {
        // Launched for a result with its own request code, unlike the au menu row below, which
        // uses plain startActivity.
        startActivityForResult(
            MyTokyoGasSettingsActivity.newIntent(applicationContext),
            REQCODE_MYTOKYOGAS_PAGE
        )
        // イベント送信
        EventTracker.Event.SettingsOpenMyTokyoGasMenu().send()
    }

    private fun onAuSigninClicked() {
        startActivity(AuSettingsActivity.newIntent(applicationContext))
        // イベント送信
        EventTracker.Event.SettingsOpenAuIdMenu().send()
    }

    private fun onRateApplicationClicked() {
        val url = Uri.parse("market://details?id=" + activity?.packageName)
        startActivity(Intent(Intent.ACTION_VIEW, url))
        EventTracker.Event.SettingsOpenAppRating().send()
        activity?.startService(ApiCommunicationService.newIntent(applicationContext))
    }

    private fun onSupportedProductsPageClicked() {
        val title =
            applicationContext.resources.getString(R.string.settings_supported_product)
        val url = Uri.parse(ApplicationData.sharedInstance().supportedProductsURL())
        startActivity(
            WebContentActivity.newIntent(applicationContext, url, title)
        )
        EventTracker.Event.SettingsOpenSupportedProducts().send()
    }

    private fun onInquiryPageClicked() {
        val title = applicationContext.resources.getString(R.string.settings_inquiry)
        val url = Uri.parse(ApplicationData.sharedInstance().inquiryPageURL())
        startActivity(
            WebContentActivity.newIntent(applicationContext, url, title)
        )
        EventTracker.Event.SettingsOpenInquiry().send()
    }

    private fun onProfilePageClicked() {
        startActivityForResult(
            UserProfileEditActivity.newIntent(applicationContext),
            REQCODE_USER_PROFILE
        )
    }

    private fun onServiceGroupsPageClicked() {
        startActivity(ServiceGroupsActivity.newIntent(applicationContext))
    }

    private fun onSignInPageClicked() {
        // Sign-in passes Action.SIGNIN; sign-up below uses the newIntent default.
        startActivity(AuthSelectActivity.newIntent(applicationContext, action = AuthSelectActivity.Action.SIGNIN))
    }

    private fun onSignUpPageClicked() {
        startActivity(AuthSelectActivity.newIntent(applicationContext))
    }

    /**
     * Defaults to Action.NONE for a row tap; doAction passes EMAIL_EDIT. The result arrives in the
     * launcher callback, not here.
     */
    private fun onAccountSettingPageClicked(action: AccountSettingsActivity.Action = AccountSettingsActivity.Action.NONE) {
        accountSettingActivityLauncher.launch(action)
    }

    private fun onTorisetsuLinkagePageClicked() {
        val intent = if (SettingData.sharedInstance().hasAnyLinkages()) {
            // 連携済み情報一覧
            TorisetsuLinkageListActivity.newIntent(applicationContext)
        } else {
            // かんたん外部サービス連携
            TorisetsuLinkageLinkActivity.newIntent(applicationContext)
        }
        startActivity(intent)
    }

    private fun onSubscribeChannelClicked() {
        startActivity(SubscribableChannelSelectActivity.newIntent(applicationContext))
    }

    private fun onNotificationSettingClicked() {
        startActivity(NotificationSettingsActivity.newIntent(applicationContext))
    }

    private fun onCancelMembershipPageClicked() {
        startActivity(CancelMembershipActivity.newIntent(applicationContext))
    }

    private fun onAboutAppClicked() {
        startActivity(AboutAppActivity.newIntent(applicationContext))
    }
}
