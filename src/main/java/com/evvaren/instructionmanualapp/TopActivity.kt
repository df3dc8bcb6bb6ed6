/*
 * Runs the app's main screen. A bottom navigation bar switches R.id.container among four
 * fragments: three MultiTabFragment pagers and one SettingsFragment. A floating add button fans
 * out two buttons that start a product search. Each launch and each new Intent goes through
 * processIntent, which reads dynamic links, VIEW URLs and one-shot extras, sends URLs to
 * handleUrl, and removes each extra once it has acted on it. onResume marks the data sets as
 * needing a fetch, logs in if needed and checks version status. The fragments then report finished
 * updates through listeners set in onAttachFragment, and those reports drive processAfterHomeApi's
 * chain of notification, coachmark and alert steps.
 */
package com.evvaren.instructionmanualapp

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.transition.Fade
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import androidx.core.animation.addListener
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.evvaren.instructionmanualapp.channels.SubscribableChannelSelectActivity
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.common.InAppMessagingFragment
import com.evvaren.instructionmanualapp.common.ProductDetailsActivityLauncher
import com.evvaren.instructionmanualapp.dataset.AlertDataSet
import com.evvaren.instructionmanualapp.dataset.CurationDataSet
import com.evvaren.instructionmanualapp.dataset.NotificationDataSet
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.dataset.ReactionDataSet
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.dataset.TopTabDataSet
import com.evvaren.instructionmanualapp.model.AlertMessage
import com.evvaren.instructionmanualapp.model.CurationArticle
import com.evvaren.instructionmanualapp.model.NotificationReader
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.model.OwnershipUpdate
import com.evvaren.instructionmanualapp.model.OwnershipWithProduct
import com.evvaren.instructionmanualapp.model.ProductContent
import com.evvaren.instructionmanualapp.model.ProductDetailsContext
import com.evvaren.instructionmanualapp.model.TermsOfUse
import com.evvaren.instructionmanualapp.model.TopTab
import com.evvaren.instructionmanualapp.mytokyogas.MyTokyoGasSettingsActivity
import com.evvaren.instructionmanualapp.ownerships.ProductSelectActivity
import com.evvaren.instructionmanualapp.productcontent.WebContentActivity
import com.evvaren.instructionmanualapp.productsearch.ProductSearchAction
import com.evvaren.instructionmanualapp.productsearch.ProductSearchActivity
import com.evvaren.instructionmanualapp.productsearch.UserProfileEditActivity
import com.evvaren.instructionmanualapp.settings.AccountSettingsActivity
import com.evvaren.instructionmanualapp.settings.GenericTermsOfUseActivity
import com.evvaren.instructionmanualapp.settings.SettingsFragment
import com.evvaren.instructionmanualapp.tutorial.CoachmarkTutorialFragment
import com.evvaren.instructionmanualapp.tutorial.TutorialActivity
import com.evvaren.instructionmanualapp.util.EventTracker
import com.evvaren.instructionmanualapp.util.Log

/**
 * Holds the four top-level fragments and tracks which one is on screen. It also keeps per-activity
 * flags that keep the notification, coachmark and email prompts from repeating.
 */
class TopActivity : EventTracker.GATrackingFragmentActivity() {
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private lateinit var ownershipsFragment: MultiTabFragment
    private lateinit var channelsFragment: MultiTabFragment
    private lateinit var notificationsFragment: MultiTabFragment
    private lateinit var settingsFragment: SettingsFragment
    /**
     * The fragment currently shown in R.id.container. showFragment compares against it to skip
     * redundant transactions and to know which fragment to hide. It is null until the first move.
     */
    private var currentFragment: Fragment? = null

    /**
     * Notification id taken from a launch Intent, waiting to be opened after the next home update.
     * -1 means none, and openNotificationIfNecessary sets it back to -1 once it has opened it.
     */
    private var landingNotificationId: Long = -1L
    /**
     * Set when a coachmark is added and cleared on every onResume, so at most one coachmark is
     * shown per resume.
     */
    private var coachmarkTutorialShown = false
    /**
     * Set when the user declines the email registration prompt. It lives only as long as this
     * activity, so a new instance asks again.
     */
    private var setEmailSkipped = false

    /**
     * The version alert on screen, if any. removeOldVersionFragmentAndSetCurrentFragment replaces
     * it, and its own dismiss listener clears it.
     */
    private var versionAlertDialogFragment: AlertDialogFragment? = null
    /**
     * Same as versionAlertDialogFragment, but for the email registration prompt.
     */
    private var authAlertDialogFragment: AlertDialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_top)

        firebaseAnalytics = Firebase.analytics

        // Notification channels exist only from API 26 (O). Creating a channel whose id already
        // exists is allowed by the platform, so this can run on every onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelId = resources.getString(R.string.fcm_channel_id)
            val channelName = resources.getString(R.string.fcm_channel_name)
            manager.createNotificationChannel(NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH))
        }

        // NetworkManager installs its cookie handler here, before any request below or in the
        // fragments is sent.
        NetworkManager.setCookieHandler()

        // Creating a throwaway WebView gives the default WebView user agent. Setting it as
        // http.agent makes Java HTTP connections send the same User-Agent header.
        System.setProperty("http.agent", WebView(this).settings.userAgentString)

        OwnershipDataSet.dataSet().removeCommitPoint()
        NotificationDataSet.dataSet().removeCommitPoint()
        AlertDataSet.dataSet().removeCommitPoint()
        ReactionDataSet.reactionDataSet().removeCommitPoint()

        // The first-launch event is sent on each onCreate until the tutorial is marked shown, not
        // only once.
        if (!SettingData.sharedInstance().tutorialShown()) {
            EventTracker.Event.LaunchFirstLaunch().send()
        }

        ProductContent.moveWrongPDFFiles()

        // After the activity is recreated, the fragment manager has already restored the fragments
        // under these tags, so they are reused instead of added twice. New instances are created
        // only when no fragment has the tag.
        ownershipsFragment = supportFragmentManager.findFragmentByTag(TAG_OWNERSHIPS)
                as MultiTabFragment? ?:
                MultiTabFragment.newInstance(MultiTabFragment.PagerType.OWNERSHIPS)
        channelsFragment = supportFragmentManager.findFragmentByTag(TAG_CHANNELS)
                as MultiTabFragment? ?:
                MultiTabFragment.newInstance(MultiTabFragment.PagerType.CHANNELS)
        notificationsFragment = supportFragmentManager.findFragmentByTag(TAG_NOTIFICATIONS)
                as MultiTabFragment? ?:
                MultiTabFragment.newInstance(MultiTabFragment.PagerType.NOTIFICATIONS)
        settingsFragment = supportFragmentManager.findFragmentByTag(TAG_SETTINGS)
                as SettingsFragment? ?:
                SettingsFragment.newInstance()

        processIntent(intent)

        val navView: BottomNavigationView = findViewById<BottomNavigationView>(R.id.nav_view)
        // Taps on the bar pass fromNavigator = true, because the bar has already selected the item
        // itself. Returning false for an unknown id tells the bar not to select it.
        navView.setOnNavigationItemSelectedListener(object :BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.navigation_ownerships -> moveToOwnerships("", true)
                    R.id.navigation_channels -> moveToChannels("", true)
                    R.id.navigation_notifications -> moveToNotifications("", true)
                    R.id.navigation_settings -> moveToSettings("", true)
                    else -> return false
                }
                return true
            }
        })

        initStatusSelectButtons()

        // The tab saved by the last move is restored only when neither the Intent nor an earlier
        // step picked a fragment.
        if (currentFragment == null) {
            moveToSavedBottomTab()
        }
    }

    /**
     * Reads the tab persisted by the moveTo* methods. Any other value leaves the screen with no
     * fragment shown.
     */
    private fun moveToSavedBottomTab() {
        when (SettingData.sharedInstance().getLatestBottomTab()) {
            SettingData.BottomTabType.OWNERSHIPS -> moveToOwnerships("")
            SettingData.BottomTabType.CHANNELS -> moveToChannels("")
            SettingData.BottomTabType.NOTIFICATIONS -> moveToNotifications("")
            SettingData.BottomTabType.SETTINGS -> moveToSettings("")
            else -> Unit
        }
    }

    /**
     * The add button toggles the fan-out: it opens when the overlay is GONE and closes otherwise.
     * Tapping the overlay always closes it. Each of the two status buttons starts a search and
     * then closes the fan-out without animation.
     */
    private fun initStatusSelectButtons() {
        findViewById<View>(R.id.add_button).setOnClickListener {
            showOrHideStatusSelectButtons(findViewById<ViewGroup>(R.id.overlay_view).visibility == View.GONE, true)
        }
        findViewById<View>(R.id.overlay_view).setOnClickListener {
            showOrHideStatusSelectButtons(false, true)
        }
        findViewById<Button>(R.id.owned_button).setOnClickListener {
            // "Owned" registers an ownership, and "wished" only shows the product. Both start with
            // an empty keyword, empty linkage params and product id 0.
            searchProduct(Ownership.OWNERSHIP_STATUS_OWNED, "", "", ProductSearchAction.REGISTER_OWNERSHIP, 0)
            showOrHideStatusSelectButtons(false, false)
        }
        findViewById<Button>(R.id.wished_button).setOnClickListener {
            searchProduct(Ownership.OWNERSHIP_STATUS_NOT_OWNED, "", "", ProductSearchAction.SHOW_PRODUCT, 0)
            showOrHideStatusSelectButtons(false, false)
        }
    }

    /**
     * Animates the add button and the two status buttons between their closed and open states.
     * Buttons are shown before an opening animation starts and hidden only after a closing
     * animation ends. Everything is disabled while the animation runs, so a double tap cannot
     * start a second animation halfway through.
     */
    private fun showOrHideStatusSelectButtons(visible: Boolean, animate: Boolean) {
        // Any registration coachmark popup is hidden as soon as the buttons are used.
        findViewById<ImageView>(R.id.coachmark_popup_view).visibility = View.GONE
        val addButton = findViewById<View>(R.id.add_button)
        val overlayView = findViewById<ViewGroup>(R.id.overlay_view)
        val ownedButton = findViewById<Button>(R.id.owned_button)
        val wishedButton = findViewById<Button>(R.id.wished_button)
        // Offsets are in dp and are scaled by density. At density 2.0, the -80 offset becomes -160
        // px.
        val density = resources.displayMetrics.density

        fun setButtonsVisibility(visibility: Int) {
            listOf(overlayView, ownedButton, wishedButton).forEach {
                it.visibility = visibility
            }
        }

        fun setButtonsEnabled(enabled: Boolean) {
            listOf(overlayView, ownedButton, wishedButton, addButton).forEach {
                it.isEnabled = enabled
            }
        }

        val animatorSet = AnimatorSet()
        // Negative X moves the owned button left, and the wished button uses -translationX to move
        // right by the same amount. Both move up by translationY.
        val translationX = -80
        val translationY = -80
        // Each property runs from its closed value to its open value when visible is true, and the
        // other way round when it is false. For example, the add button rotates from 0 to 45
        // degrees when opening and from 45 back to 0 when closing. The wished button's alpha runs
        // between 0.5 and 1, while the owned button's runs between 0 and 1.
        animatorSet.playTogether(
            ObjectAnimator.ofFloat(addButton, "rotation", if (visible) 0f else 45f, if (!visible) 0f else 45f),
            ObjectAnimator.ofFloat(ownedButton, "alpha", if (visible) 0f else 1f, if (visible) 1f else 0f),
            ObjectAnimator.ofFloat(ownedButton, "translationX", if (visible) 0f else translationX*density, if (visible) translationX*density else 0f),
            ObjectAnimator.ofFloat(ownedButton, "translationY", if (visible) 0f else translationY*density, if (visible) translationY*density else 0f),
            ObjectAnimator.ofFloat(ownedButton, "scaleX", if (visible) 0.5f else 1f, if (visible) 1f else 0.5f),
            ObjectAnimator.ofFloat(ownedButton, "scaleY", if (visible) 0.5f else 1f, if (visible) 1f else 0.5f),
            ObjectAnimator.ofFloat(wishedButton, "alpha", if (visible) 0.5f else 1f, if (visible) 1f else 0.5f),
            ObjectAnimator.ofFloat(wishedButton, "translationX", if (visible) 0f else -translationX*density, if (visible) -translationX*density else 0f),
            ObjectAnimator.ofFloat(wishedButton, "translationY", if (visible) 0f else translationY*density, if (visible) translationY*density else 0f),
            ObjectAnimator.ofFloat(wishedButton, "scaleX", if (visible) 0.5f else 1f, if (visible) 1f else 0.5f),
            ObjectAnimator.ofFloat(wishedButton, "scaleY", if (visible) 0.5f else 1f, if (visible) 1f else 0.5f)
        )
        // With a duration of 0 the animators jump to their end values, but the listeners still
        // fire, so visibility and enabled state are still set.
        if (!animate) {
            animatorSet.duration = 0
        }
        if (visible) {
            animatorSet.addListener(
                onStart = {
                    setButtonsVisibility(View.VISIBLE)
                    setButtonsEnabled(false)
                },
                onEnd = {
                    setButtonsEnabled(true)
                }
            )
        } else {
            animatorSet.addListener(
                onStart = {
                    setButtonsEnabled(false)
                },
                onEnd = {
                    setButtonsVisibility(View.GONE)
                    setButtonsEnabled(true)
                }
            )
        }
        animatorSet.start()
    }

    /**
     * setIntent makes later getIntent calls, such as the read in showRequiredTermsOfUse, see this
     * Intent rather than the one that first started the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        setIntent(intent)
        processIntent(intent)
    }

    /**
     * Nothing happens for a null URL. UrlHandler gets the first chance to handle the URL. Only
     * when it does not handle it, and the caller allows it, is the URL opened in
     * WebContentActivity with the optional title.
     */
    internal fun handleUrl(url: Uri?, allowOpenInWeb: Boolean, title: String? = null) {
        if (url == null) {
            return
        }
        val urlHandler = UrlHandler(this)
        if (!urlHandler.hookTorisetsuUrl(url) && allowOpenInWeb) {
            startActivity(WebContentActivity.newIntent(this, url, title))
        }
    }

    /**
     * The dynamic-link lookup is asynchronous, and its listeners are tied to this activity so they
     * are dropped once it is destroyed. Everything after that call runs at once, in order, and
     * each extra is removed after use so that the same Intent object is not acted on twice.
     */
    private fun processIntent(intent: Intent) {
        val dynamicLinks = Firebase.dynamicLinks
        dynamicLinks.getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                var deepLink: Uri? = null
                if (pendingDynamicLinkData != null) {
                    deepLink = pendingDynamicLinkData.link
                }
                Log.d(TAG, "Dynamic Link: ${deepLink}")
                // Before the tutorial has been shown, the link is parked in DeepLinkHandler
                // instead of being opened. The pending check below pops it on a later
                // processIntent call, not on this one.
                if (deepLink?.path != null) {
                    val url = Uri.parse(deepLink.toString())
                    if (SettingData.sharedInstance().tutorialShown()) {
                        handleUrl(url, true)
                    } else {
                        DeepLinkHandler.setPendingUrl(url)
                    }
                }
            }
            .addOnFailureListener(this) { e ->
                Log.w(TAG, "getDynamicLink:onFailure", e)
            }

        if (DeepLinkHandler.hasPendingUrl()) {
            handleUrl(DeepLinkHandler.popPendingUrl(), true)
        }

        // Only VIEW intents carry a URL to route. URLs with the fixed custom scheme, and any other
        // non-custom URL, go to handleUrl with web fallback disabled.
        if (intent.action == Intent.ACTION_VIEW) {
            intent.data?.let {
                if (it.scheme == "biz.torisetsu.app") {
                    handleUrl(it, false)
                } else if (it.authority == getString(R.string.app_links_host)) {
                    // On the app-links host, a first path segment of "linkage" or "app_download"
                    // is dropped and the rest is handled with web fallback allowed. For example,
                    // path linkage/a/b with query x=1 is rebuilt as path a/b/ with the same query.
                    // A bare "linkage" becomes "/".
                    val custom = arrayOf("linkage", "app_download")
                    val pathSegments = it.pathSegments ?: emptyList<String>()
                    val firstSegment = pathSegments.firstOrNull() ?: ""
                    if (custom.contains(firstSegment)) {
                        handleUrl(Uri.Builder().scheme(it.scheme)
                            .authority(it.authority)
                            .path(it.pathSegments.subList(1, it.pathSegments.size).joinToString(separator = "/", postfix = "/"))
                            .query(it.query)
                            .fragment(it.fragment)
                            .build(), true)
                    } else {
                        handleUrl(it, false)
                    }
                } else {
                    handleUrl(it, false)
                }
            }
        }
        // The id is only stored here. It is opened in openNotificationIfNecessary after a home
        // update.
        if (intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
            landingNotificationId = intent.getLongExtra(EXTRA_NOTIFICATION_ID, -1L)
            intent.removeExtra(EXTRA_NOTIFICATION_ID)
        }
        if (intent.hasExtra(EXTRA_OPEN_TAB)) {
            // The value must be a tab tag that TopTabDataSet.findTab knows; unknown tags are
            // ignored by switchToTab. The !! requires the extra to be a non-null string.
            switchToTab(intent.getStringExtra(EXTRA_OPEN_TAB)!!)
            intent.removeExtra(EXTRA_OPEN_TAB)
        }
        if (intent.hasExtra(EXTRA_OPEN_TAB_LOCATION)) {
            val location = intent.getStringExtra(EXTRA_OPEN_TAB_LOCATION)!!
            // Matches the enum names that newIntentToOpenTabLocation writes. A name not listed
            // here does nothing, but its extra is still removed.
            when (location) {
                TopTabDataSet.TabLocation.OWNERSHIPS.name -> { moveToOwnerships("") }
                TopTabDataSet.TabLocation.CHANNELS.name -> { moveToChannels("") }
                TopTabDataSet.TabLocation.NOTIFICATIONS.name -> { moveToNotifications("") }
                TopTabDataSet.TabLocation.SETTINGS.name -> { moveToSettings("") }
            }
            intent.removeExtra(EXTRA_OPEN_TAB_LOCATION)
        }
        if (intent.hasExtra(EXTRA_OPEN_CHANNEL)) {
            openChannel(intent.getStringExtra(EXTRA_OPEN_CHANNEL)!!)
            intent.removeExtra(EXTRA_OPEN_CHANNEL)
        }
        if (intent.hasExtra(EXTRA_OPEN_SETTINGS)) {
            moveToSettings(intent.getStringExtra(EXTRA_OPEN_SETTINGS)!!)
            intent.removeExtra(EXTRA_OPEN_SETTINGS)
        }
        if (intent.hasExtra(EXTRA_LINKAGE_ACTION)) {
            // Both linkage extras must be present together, as newIntentWithLinkageParams writes
            // them. A missing params extra throws at the !!.
            checkLinkage(intent.getStringExtra(EXTRA_LINKAGE_ACTION)!!, intent.getStringExtra(EXTRA_LINKAGE_PARAMS)!!, "", "")
            intent.removeExtra(EXTRA_LINKAGE_ACTION)
            intent.removeExtra(EXTRA_LINKAGE_PARAMS)
        }
        if (intent.hasExtra(EXTRA_OPEN_MYTOKYOGAS_SETTINGS)) {
            // The action is read from the second extra, so the boolean flag extra alone is not
            // enough. Both extras are written by newIntentToOpenMyTokyoGasSettingsWithAction.
            showMyTokyoGasSettings(intent.getSerializableExtra(EXTRA_OPEN_MYTOKYOGAS_SETTINGS_ACTION)!! as MyTokyoGasSettingsActivity.Action)
            intent.removeExtra(EXTRA_OPEN_MYTOKYOGAS_SETTINGS)
            intent.removeExtra(EXTRA_OPEN_MYTOKYOGAS_SETTINGS_ACTION)
        }
        if (intent.hasExtra(EXTRA_SHOW_REQUIRED_TERMS_OF_USES)) {
            showRequiredTermsOfUse()
            intent.removeExtra(EXTRA_SHOW_REQUIRED_TERMS_OF_USES)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * The fetch flags are set before super.onResume. Fragments resume after the activity's own
     * onResume, so they see the flags when they reload.
     */
    override fun onResume() {

        coachmarkTutorialShown = false

        OwnershipDataSet.dataSet().setAllFetchNeeded()
        CurationDataSet.curationDataSet().setAllFetchNeeded()
        NotificationDataSet.dataSet().setAllFetchNeeded()

        super.onResume()

        // Until the tutorial is marked shown, each resume launches it again and skips login, the
        // version checks and the refresh.
        if (!SettingData.sharedInstance().tutorialShown()) {
            startActivity(TutorialActivity.newIntentForFirstLaunch(this))
        }
        else {
            refresh()
            if (!NetworkManager.loggedIn()) {
                // Logs in only when NetworkManager reports no session. Either way the version
                // alert check runs afterwards, and update runs only after a successful login or
                // when already logged in.
                NetworkManager.logInWithCompletionHandler("") { result ->
                    if (result.ok()) {
                        Log.d(TAG, "NetworkManager : login Sucess : " + result.resultAsString)
                        update()
                    }
                    else {
                        val error = result.error
                        // Offline errors and error code 1701 are not shown to the user. Any other
                        // login failure shows its message with a close button.
                        if (!error.isOffline && error.code != 1701) {
                            AlertDialogFragment().showMessageWithCloseButton(this, error.message)
                        }
                    }
                    showStrictVersionAlert()
                }
            }
            else {
                showStrictVersionAlert()
                update()
            }
        }
    }

    override fun onBackPressed() {
        // The current pager gets the first chance to consume Back. Settings, or no fragment at
        // all, falls through to the default behaviour.
        if (!((currentFragment as? MultiTabFragment)?.onBackPressed() ?: false)) {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK) {
            return
        }
        when (requestCode) {
            REQCODE_PRODUCT_SELECT -> {
                if (data != null) {
                    val result = ProductSelectActivity.getResult(data)
                    val dataSet = OwnershipDataSet.dataSet()
                    // The product chosen for the candidates is written to the ownership's
                    // product_id. line is written only when the selector returned one.
                    dataSet.updateOwnership(OwnershipUpdate.LongUpdate(result.ownershipId, "product_id", result.productId))
                    if (result.line != null) {
                        dataSet.updateOwnership(OwnershipUpdate.StringUpdate(result.ownershipId, "line", result.line))
                    }
                }
            }
            REQCODE_PRODUCT_REGISTER -> {
                if (data != null) {
                    val result = ProductSearchActivity.getResult(data)
                    // After a successful registration the owned-status tab is opened. A null
                    // status leaves the screen as it is.
                    result.status?.let {
                        moveToOwnerships(it.tabName)
                    }
                }
            }
        }
    }

    /**
     * Listeners are attached here, not where the fragments are created. Fragments that the
     * fragment manager restores after recreation are attached too, so they also get listeners.
     * Every update a fragment reports goes through processAfterHomeApi with that fragment's tab
     * location.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)

        if (fragment is MultiTabFragment) {
            fragment.setListener(object : MultiTabFragment.Listener {
                override fun onOpenOwnership(ownership: OwnershipWithProduct, tab: TopTab) {
                    openOwnership(ownership, ProductDetailsContext.TopTab(tab))
                }

                override fun onOpenCurationArticle(curationArticle: CurationArticle, tab: TopTab) {
                    openCurationArticle(curationArticle, ProductDetailsContext.TopTab(tab))
                }

                override fun onOpenNotification(notification: NotificationReader, tab: TopTab) {
                    openNotification(notification, ProductDetailsContext.TopTab(tab))
                }

                override fun onUpdate(tabLocation: TopTabDataSet.TabLocation) {
                    processAfterHomeApi(tabLocation)
                }
            })
        }
        else if (fragment is SettingsFragment) {
            fragment.onUpdateSettings = {
                processAfterHomeApi(TopTabDataSet.TabLocation.SETTINGS)
            }
            // Account changes bring the user back to the owned tab.
            fragment.onAccountSettingsChanged = {
                moveToOwnerships(Ownership.Status.Owned.tabName)
            }
        }
    }

    /**
     * Shows the badge on the notifications item when its new count is above 0. Otherwise the badge
     * is removed, so a count of 0 leaves no empty badge.
     */
    private fun refresh() {
        val numNotifications = TopTabDataSet.getNewCount(TopTabDataSet.TabLocation.NOTIFICATIONS)
        if (numNotifications > 0) {
            findViewById<BottomNavigationView>(R.id.nav_view)
                .getOrCreateBadge(R.id.navigation_notifications)
                .isVisible = numNotifications > 0
        }
        else {
            findViewById<BottomNavigationView>(R.id.nav_view)
                .removeBadge(R.id.navigation_notifications)
        }
    }

    /**
     * Only a MultiTabFragment on screen is asked to refresh. When settings is shown, this does
     * nothing.
     */
    internal fun refreshOwnerships() {
        (currentFragment as? MultiTabFragment)?.let {
            it.refreshOwnerships()
        }
    }

    private fun refreshNotifications() {
        (currentFragment as? MultiTabFragment)?.let {
            it.refreshNotifications()
        }
    }

    /**
     * The four moveTo* methods share one pattern: show the fragment, optionally pick an inner tab,
     * sync the bar, and persist the choice for moveToSavedBottomTab. A blank name keeps the
     * pager's current inner tab.
     */
    private fun moveToOwnerships(selectedTabName: String, fromNavigator: Boolean = false) {
        showFragment(ownershipsFragment, TAG_OWNERSHIPS)
        if (selectedTabName.isNotBlank()) {
            ownershipsFragment.changeTab(selectedTabName)
        }
        // Setting selectedItemId fires the bar listener again, with fromNavigator = true. That
        // second call stops at showFragment's same-fragment check.
        if (!fromNavigator) {
            findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_ownerships
        }
        SettingData.sharedInstance().setLatestBottomTab(SettingData.BottomTabType.OWNERSHIPS)
    }

    private fun moveToChannels(selectedTabName: String, fromNavigator: Boolean = false) {
        showFragment(channelsFragment, TAG_CHANNELS)
        if (selectedTabName.isNotBlank()) {
            channelsFragment.changeTab(selectedTabName)
        }
        if (!fromNavigator) {
            findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_channels
        }
        SettingData.sharedInstance().setLatestBottomTab(SettingData.BottomTabType.CHANNELS)
    }

    private fun moveToNotifications(selectedTabName: String, fromNavigator: Boolean = false) {
        showFragment(notificationsFragment, TAG_NOTIFICATIONS)
        if (selectedTabName.isNotBlank()) {
            notificationsFragment.changeTab(selectedTabName)
        }
        if (!fromNavigator) {
            findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notifications
        }
        SettingData.sharedInstance().setLatestBottomTab(SettingData.BottomTabType.NOTIFICATIONS)
    }

    private fun moveToSettings(selectedTabName: String, fromNavigator: Boolean = false) {
        showFragment(settingsFragment, TAG_SETTINGS)
        if (selectedTabName.isNotBlank()) {
            // For settings the name is passed to doAction as an action, not treated as a tab name.
            settingsFragment.doAction(selectedTabName)
        }
        if (!fromNavigator) {
            findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        }
        SettingData.sharedInstance().setLatestBottomTab(SettingData.BottomTabType.SETTINGS)
    }

    /**
     * Builds the channel tab tag, for example "news" becomes "channels/news". If that tab does not
     * exist yet, the subscribe screen opens instead of switching.
     */
    private fun openChannel(channelName: String) {
        val channelTabName = "channels/${channelName}"
        if (TopTabDataSet.findTab(channelTabName) == null) {
            startActivity(SubscribableChannelSelectActivity.newIntentToSubscribe(this, channelName))
        }
        else {
            switchToTab(channelTabName)
        }
    }

    /**
     * Shows a buttonless dialog while the home API runs. Success dismisses it and opens the
     * settings screen with the given action. Failure only dismisses it.
     */
    private fun showMyTokyoGasSettings(action: MyTokyoGasSettingsActivity.Action) {
        val alertDialog = AlertDialogFragment()

        alertDialog.show(supportFragmentManager,
            resources.getString(R.string.mytokyogas_move_to_setting_title),
            resources.getString(R.string.mytokyogas_move_to_setting_message),
            AlertDialogFragment.BUTTON_ID_NONE)

        APICommunicator.invokeHomeApi({
            alertDialog.dismiss()
            startActivity(MyTokyoGasSettingsActivity.newIntent(this, action))
        }, {
            alertDialog.dismiss()
        })
    }

    /**
     * Marks the notification read, then refreshes the list on screen, if a pager is showing.
     */
    private fun markReadNotification(notificationReader: NotificationReader) {
        NotificationDataSet.dataSet().markOpenedNotificationWithLink(notificationReader)
        refreshNotifications()
    }

    private fun markReadNotificationWithArticle(curationArticle: CurationArticle) {
        NotificationDataSet.dataSet().markOpenedNotificationWithArticle(curationArticle)
        refreshNotifications()
    }

    /**
     * Skipped while any AlertDialogFragment is on screen. Each known versionStatus value opens its
     * own alert, and null or any other value shows nothing.
     */
    private fun showStrictVersionAlert() {
        if (AlertDialogFragment.isShow()) {
            return
        }
        ApplicationData.sharedInstance().versionStatus?.let {
            when (it) {
                "old" -> showOldVersionAlert()
                "expired" -> showExpiredVersionAlert()
                "disabled" -> showDisabledVersionAlert()
                "invalid" -> showInvalidVersionAlert()
                else -> { }
            }
        }
    }

    /**
     * Besides opening the store listing, each store or site redirect also starts
     * ApiCommunicationService.
     */
    private fun showPlayStore() {
        val uri = Uri.parse("market://details?id=$packageName")
        startActivity(Intent(Intent.ACTION_VIEW, uri ))
        startService(ApiCommunicationService.newIntent(this))
    }

    private fun showOfficialSite() {
        val uri = Uri.parse(ApplicationData.officialSiteURL())
        startActivity(Intent(Intent.ACTION_VIEW, uri ))
        startService(ApiCommunicationService.newIntent(this))
    }

    /**
     * Only YES opens the store. NO just dismisses, so the user can keep using this version.
     */
    private fun showOldVersionAlert() {
        AlertDialogFragment().also { alert ->
            alert.setClickListener { clickedAlert, buttonName ->
                run {
                    clickedAlert.dismiss()
                    if (buttonName == AlertDialogFragment.BUTTON_ID_YES) {
                        showPlayStore()
                    }
                }
            }
            alert.setDeclineButtonLabel(applicationContext.resources.getString(R.string.button_decline))
            removeOldVersionFragmentAndSetCurrentFragment(alert)
            alert.show(
                supportFragmentManager,
                applicationContext.resources.getString(R.string.top_old_version_alert_title),
                applicationContext.resources.getString(R.string.top_old_version_alert_message),
                AlertDialogFragment.BUTTON_ID_YES or AlertDialogFragment.BUTTON_ID_NO
            )
        }
    }

    /**
     * The only button is OK, and any click opens the store.
     */
    private fun showExpiredVersionAlert() {
        AlertDialogFragment().also { alert ->
            alert.setClickListener { clickedAlert, buttonName ->
                run {
                    clickedAlert.dismiss()
                    showPlayStore()
                }
            }
            removeOldVersionFragmentAndSetCurrentFragment(alert)
            alert.show(
                supportFragmentManager,
                applicationContext.resources.getString(R.string.top_expired_version_alert_title),
                applicationContext.resources.getString(R.string.top_expired_version_alert_message),
                AlertDialogFragment.BUTTON_ID_OK
            )
        }
    }

    /**
     * Any click opens the official site. The accept button is relabelled to "see details".
     */
    private fun showDisabledVersionAlert() {
        AlertDialogFragment().also { alert ->
            alert.setClickListener { clickedAlert, buttonName ->
                run {
                    clickedAlert.dismiss()
                    showOfficialSite()
                }
            }
            alert.setAcceptButtonLabel(applicationContext.resources.getString(R.string.button_see_details))
            removeOldVersionFragmentAndSetCurrentFragment(alert)
            alert.show(
                supportFragmentManager,
                applicationContext.resources.getString(R.string.top_disabled_version_alert_title),
                applicationContext.resources.getString(R.string.top_disabled_version_alert_message),
                AlertDialogFragment.BUTTON_ID_OK
            )
        }
    }

    /**
     * Any click opens the store, under the same "see details" label.
     */
    private fun showInvalidVersionAlert() {
        AlertDialogFragment().also { alert ->
            alert.setClickListener { clickedAlert, buttonName ->
                run {
                    clickedAlert.dismiss()
                    showPlayStore()
                }
            }
            alert.setAcceptButtonLabel(applicationContext.resources.getString(R.string.button_see_details))
            removeOldVersionFragmentAndSetCurrentFragment(alert)
            alert.show(
                supportFragmentManager,
                applicationContext.resources.getString(R.string.top_invalid_version_alert_title),
                applicationContext.resources.getString(R.string.top_invalid_version_alert_message),
                AlertDialogFragment.BUTTON_ID_OK
            )
        }
    }

    /**
     * Adds the coachmark due for this tab location, if any. Checks run in this order: a pending
     * alert message or visible dialog wins; no coachmark being due ends it; one already shown this
     * resume ends it; an occupied container or a saved state ends it. A saved state matters
     * because committing after onSaveInstanceState throws.
     */
    private fun showCoachmarkTutorialIfNecessary(tabLocation: TopTabDataSet.TabLocation) {
        if (AlertDataSet.dataSet().getAlertMessage() != null
            || AlertDialogFragment.isShow()) {
            return
        }
        val coachmarkTutorialStatus = SettingData.sharedInstance().coachmarkTutorialStatus()
        // toBeShown picks the coachmark from the stored status and the tab, and returns null when
        // none is due.
        val coachmark = CoachmarkTutorialFragment.toBeShown(coachmarkTutorialStatus, tabLocation) ?: return

        if (coachmarkTutorialShown) {
            return
        }

        val prevFragment = supportFragmentManager.findFragmentById(R.id.top_activity_coachmark_container)
        if (prevFragment != null || supportFragmentManager.isStateSaved) {
            return
        }

        coachmarkTutorialShown = true

        val fragment = CoachmarkTutorialFragment.newInstance(coachmark, coachmarkTutorialStatus)
        // On close the fragment is removed, the returned status is stored so the coachmark isn't
        // shown again, and the add button is restored. A REGISTRATION coachmark also reveals the
        // popup view, which stays until the add button is used.
        fragment.onClose = { status ->
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(fragment)
            transaction.commit()
            SettingData.sharedInstance().updateCoachmarkTutorialStatus(status)
            findViewById<View>(R.id.add_button).visibility = View.VISIBLE
            if (coachmark == CoachmarkTutorialFragment.Coachmark.REGISTRATION) {
                findViewById<ImageView>(R.id.coachmark_popup_view).visibility = View.VISIBLE
            }
        }
        fragment.enterTransition = Fade()
        fragment.exitTransition = Fade()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.top_activity_coachmark_container, fragment)
        transaction.commit()
        // INVISIBLE keeps the add button's layout space while the coachmark covers it.
        findViewById<View>(R.id.add_button).visibility = View.INVISIBLE
    }

    private fun faCheckProfileRegistration() {
    }

    /**
     * Starts the upload service, then updates the badge.
     */
    private fun update() {
        uploadPhotos()
        refresh()
    }

    /**
     * Runs after a fragment reports a finished update. The notification is opened before the
     * coachmark check. The coachmark skips itself if an alert message is pending or a dialog is
     * showing, and the email prompt and client alert come after it.
     */
    private fun processAfterHomeApi(tabLocation: TopTabDataSet.TabLocation) {
        faCheckProfileRegistration()
        openNotificationIfNecessary()
        showCoachmarkTutorialIfNecessary(tabLocation)
        showEmailRegistrationNeededDialog()
        showClientUserAlertDialog()
        refresh()
    }

    /**
     * findTab returns a (location, tab) pair, and an unknown tag does nothing. A tag found under
     * SETTINGS throws, so callers may pass only tags of the three pager locations.
     */
    fun switchToTab(tabViewTag: String) {
        val (tabLocation, topTab) = TopTabDataSet.findTab(tabViewTag) ?: return

        when (tabLocation) {
            TopTabDataSet.TabLocation.OWNERSHIPS -> moveToOwnerships(topTab.name)
            TopTabDataSet.TabLocation.CHANNELS -> moveToChannels(topTab.name)
            TopTabDataSet.TabLocation.NOTIFICATIONS -> moveToNotifications(topTab.name)
            TopTabDataSet.TabLocation.SETTINGS -> throw Exception()
        }
    }

    fun moveUserProfile() {
        startActivity(UserProfileEditActivity.newIntent(this))
    }

    /**
     * Asks only signed-in users with no auth method, and only until they decline once in this
     * activity. OK opens account settings. Any other button sets setEmailSkipped.
     */
    private fun showEmailRegistrationNeededDialog() {
        if (SettingData.sharedInstance().isSignedIn() && !setEmailSkipped && !SettingData.sharedInstance().hasAnyAuth()) {
            EventTracker.Event.AlertEmailRegistration().send()
            AlertDialogFragment().also { alert ->
                removeOldAuthFragmentAndSetCurrentFragment(alert)
                alert.show(supportFragmentManager,
                    resources.getString(R.string.require_mail_address_registration_title),
                    resources.getString(R.string.require_mail_address_registration_message),
                    AlertDialogFragment.BUTTON_ID_OK or AlertDialogFragment.BUTTON_ID_CANCEL)
                alert.setAcceptButtonLabel(resources.getString(R.string.require_mail_address_registration_ok))
                alert.setDeclineButtonLabel(resources.getString(R.string.require_mail_address_registration_cancel))
                // The click listener is set after show. That is enough, because it is only needed
                // once the user taps a button.
                alert.setClickListener { clickedAlert, buttonName ->
                    run {
                        clickedAlert.dismiss()
                        if (buttonName == AlertDialogFragment.BUTTON_ID_OK) {
                            EventTracker.Event.AlertAcceptEmailRegiatration().send()
                        } else {
                            EventTracker.Event.AlertDeclineEmailRegiatration().send()
                        }
                        if (buttonName == AlertDialogFragment.BUTTON_ID_OK) {
                            startActivity(AccountSettingsActivity.newIntent(this))
                        } else {
                            setEmailSkipped = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the first stored alert message unless a dialog is open. On completion the message is
     * removed so it isn't shown again, the badge is refreshed, and TabAddedAlertListener gets its
     * own completion call.
     */
    private fun showClientUserAlertDialog() {
        AlertDataSet.dataSet().getAlertMessage()?.let { alertMessage ->
            if (!AlertDialogFragment.isShow()) {
                AlertManager.sharedInstance().showDialog(this, alertMessage, object : AlertManager.Listener {
                    override fun onComplete() {
                        AlertDataSet.dataSet().removeAlertMessage(alertMessage)
                        refresh()
                        TabAddedAlertListener(alertMessage, this@TopActivity).onComplete()
                    }
                })
            }
        }
    }

    /**
     * Does nothing unless the activity is RESUMED, so a fetch that finishes after the user has
     * left does not start screens. The click event is sent and the notification marked read even
     * when linkTo is null or blank.
     */
    fun openNotification(notification: NotificationReader?, openedFrom: ProductDetailsContext?) {
        if (notification == null) {
            return
        }
        if (lifecycle.currentState != Lifecycle.State.RESUMED) {
            return
        }
        EventTracker.Event.NotificationsClick(notification.notificationId, notification.linkTo).send()
        notification.linkTo?.let {
            if (!it.isNullOrBlank()) {
                handleUrl(Uri.parse(it), true, notification.message)
            }
        }
        markReadNotification(notification)
    }

    /**
     * With onlyFirst, a notification the data set already counts as read is skipped. Landing ids
     * pass false and always open.
     */
    private fun openNotificationWithNotificationId(notificationId: Long, onlyFirst: Boolean = false) {
        var dataSet = NotificationDataSet.dataSet()
        fetchNotification(dataSet, notificationId) { notification ->
            // A forced notification is opened only if it hasn't been opened yet
            if (onlyFirst && dataSet.read(notification)) {
                return@fetchNotification
            }
            openNotification(notification, null)
        }
    }

    /**
     * Uses the data set's cached copy when present. Otherwise it posts to the details URL and
     * builds a NotificationReader from the JSON. The callback runs only when the request succeeds
     * with a JSON body; failures are dropped silently.
     */
    private fun fetchNotification(dataSet: NotificationDataSet, notificationId: Long, callback: (notification: NotificationReader) -> Unit) {

        val notification = dataSet.getNotificationWithNotificationId(notificationId)
        if (notification == null) {
            NetworkManager.postRequestWithURL(ApplicationData.sharedInstance()
                .apiNotificationDetailsURL(notificationId), null, false) { result ->
                if (result.ok()) {
                    result.resultAsJson?.let {
                        val notification = NotificationReader(it)
                        callback(notification)
                    }
                }
            }
        }
        else {
            callback(notification)
        }
    }

    /**
     * Waits while an in-app message popup or an alert fragment is present. A landing id wins and
     * is consumed with its reset to -1. Otherwise the data set's forced id is opened, if it is
     * still unread.
     */
    private fun openNotificationIfNecessary() {
        if (InAppMessagingFragment.popupFragment(supportFragmentManager) != null
            || AlertDialogFragment.alertFragment(supportFragmentManager) != null) {
            return
        }

        if (landingNotificationId >= 0L) {
            openNotificationWithNotificationId(landingNotificationId)
            landingNotificationId = -1L
        } else {
            val dataSet = NotificationDataSet.dataSet()
            val notificationId = dataSet.forceNotificationId
            if (notificationId != null) {
                openNotificationWithNotificationId(notificationId, true)
            }
        }
    }

    /**
     * Picks the action from the ownership's state: with a product, open its details; with
     * candidates, open the selector; while processing or not found, offer deletion. Any other
     * progress with no product does nothing.
     */
    private fun openOwnership(ownershipWithProduct: OwnershipWithProduct, openedFrom: ProductDetailsContext) {
        if (ownershipWithProduct.product != null) {
            openOwnershipDetails(ownershipWithProduct, openedFrom)
        }
        else if (ownershipWithProduct.ownership.progress == Ownership.OWNERSHIP_PROGRESS_CANDIDATES) {
            openOwnershipCandidates(ownershipWithProduct)
        }
        else if (ownershipWithProduct.ownership.progress == Ownership.OWNERSHIP_PROGRESS_PROCESSING) {
            // Processing ownerships use a fixed message, while not-found ones show the
            // server-supplied progressMessage.
            deleteOwnership(ownershipWithProduct, resources.getString(R.string.ownership_progress_processing_message))
        }
        else if (ownershipWithProduct.ownership.progress == Ownership.OWNERSHIP_PROGRESS_NOT_FOUND) {
            deleteOwnership(ownershipWithProduct, ownershipWithProduct.ownership.progressMessage)
        }
    }

    fun openOwnershipDetails(ownershipWithProduct: OwnershipWithProduct, openedFrom: ProductDetailsContext) {
        ProductDetailsActivityLauncher(this)
                .openWithOwnership(ownershipWithProduct.ownership, openedFrom)
    }

    /**
     * The selector's result comes back to onActivityResult under REQCODE_PRODUCT_SELECT, which
     * writes the chosen product_id.
     */
    private fun openOwnershipCandidates(ownershipWithProduct: OwnershipWithProduct) {
        startActivityForResult(
            ProductSelectActivity.newIntent(this, ownershipWithProduct),
            REQCODE_PRODUCT_SELECT)

        EventTracker.Event.OwnershipsOpenCandidate(ownershipWithProduct.ownership.ownershipId,
            ownershipWithProduct.ownership.productId).send()
    }

    /**
     * Deletion takes two steps. The first dialog's decline button is relabelled to the delete
     * text. The listener goes on only when the clicked id, with the item bits masked off, equals
     * BUTTON_ID_CANCEL; then a second dialog lists one confirmation item.
     */
    private fun deleteOwnership(ownershipWithProduct: OwnershipWithProduct, message: String) {
        AlertDialogFragment().also { alertDialog ->
            alertDialog.setClickListener { alert, index ->
                alert.dismiss()
                if (index and AlertDialogFragment.BUTTON_ID_ITEMS.inv() == AlertDialogFragment.BUTTON_ID_CANCEL) {
                    val alertDialog2 = AlertDialogFragment()
                    alertDialog2.setClickListener { confirmAlert, confirmIndex ->
                        confirmAlert.dismiss()
                        // Any item bit set means the confirmation item was tapped. A plain cancel
                        // leaves the ownership as it is.
                        if (confirmIndex and AlertDialogFragment.BUTTON_ID_ITEMS != 0) {
                            OwnershipDataSet.dataSet().deleteOwnership(ownershipWithProduct.ownership)
                            refreshOwnerships()
                        }
                    }
                    val items = arrayOf(applicationContext.resources.getString(R.string.top_delete_ownership_message))
                    alertDialog2.show(supportFragmentManager,
                        getString(R.string.confirm_delete_ownership_title) ?: "",
                        items,
                        AlertDialogFragment.BUTTON_ID_CANCEL)
                }
            }
            alertDialog.setDeclineButtonLabel(resources.getString(R.string.button_do_delete))
            alertDialog.show(
                supportFragmentManager, ownershipWithProduct.ownership.keyword,
                message,
                AlertDialogFragment.BUTTON_ID_OK or AlertDialogFragment.BUTTON_ID_CANCEL
            )
        }
    }

    /**
     * The launcher gets a callback that marks the matching notification read.
     */
    private fun openCurationArticle(curationArticle: CurationArticle, openedFrom: ProductDetailsContext) {
        ProductDetailsActivityLauncher(this)
            .openWithArticle(curationArticle, openedFrom) {
                markReadNotificationWithArticle(curationArticle)
            }
    }

    /**
     * The result comes back to onActivityResult under REQCODE_PRODUCT_REGISTER, which switches to
     * the registered status's tab.
     */
    fun searchProduct(status: Ownership.Status, defalutSearchKeyWord: String, linkageParams: String, searchAction: ProductSearchAction, productId: Long) {
        val intent = ProductSearchActivity.newIntent(this, status, searchAction, defalutSearchKeyWord, linkageParams, null, productId)
        startActivityForResult(intent, REQCODE_PRODUCT_REGISTER)
    }

    private fun uploadPhotos() {
        startService(ApiCommunicationService.newIntent(this))
    }

    fun checkLinkage(linkageAction: String, linkageParams: String, acceptedOwnershipId: String, rejectedOwnershipId: String) {
        // register_ownership and show_product post the ownership ids under a buttonless progress
        // dialog, and CheckLinkageResponseHandler acts on the server's answer. edit_ownerships shows
        // only the "alert" object of the response, and its failures are silent. Other actions are
        // ignored.
        when (linkageAction) {
            "register_ownership",
            "show_product" -> {
                // Both ownership ids are sent as given; the Intent path passes empty strings.
                val payload = NetworkManager.Payload()
                payload.put("accepted_ownership_id", acceptedOwnershipId)
                payload.put("rejected_ownership_id", rejectedOwnershipId)
                payload.put("linkage_params", linkageParams)
                // This dialog has no buttons, and CheckLinkageResponseHandler receives it along
                // with the params and action.
                AlertDialogFragment().also { alert ->
                    alert.show(supportFragmentManager,
                            applicationContext.resources.getString(R.string.linkage_running_dialog_title),
                            applicationContext.resources.getString(R.string.linkage_running_dialog_message),
                            AlertDialogFragment.BUTTON_ID_NONE)
                    NetworkManager.postRequestWithURL(ApplicationData.sharedInstance().apiOwnershipLinkageURL(),
                            payload, completionHandler = CheckLinkageResponseHandler(alert, this, linkageParams, linkageAction))
                }
            }
            "edit_ownerships" -> {
                val payload = NetworkManager.Payload()
                payload.put("linkage_params", linkageParams)
                NetworkManager.postRequestWithURL(ApplicationData.sharedInstance().apiLinksLinkageURL(),
                        payload) { result ->
                    if (result.ok()) {
                        result.resultAsJson?.let {
                            // Only the response's "alert" object is used, and it is shown through
                            // AlertManager with no listener.
                            it.getJSONObject("alert")?.let {
                                val alertMessage = AlertMessage(it)
                                AlertManager.sharedInstance().showDialog(this, alertMessage, null)
                            }
                        }
                    }
                }
            }
            else -> { }
        }
    }

    /**
     * A previous version alert is dismissed only while some AlertDialogFragment is showing. The
     * new one is then tracked, and its own dismiss listener clears the field.
     */
    private fun removeOldVersionFragmentAndSetCurrentFragment(newAlertDialogFragment: AlertDialogFragment) {
        versionAlertDialogFragment?.let {
            if (AlertDialogFragment.isShow()) {
                it.dismiss()
            }
        }
        versionAlertDialogFragment = newAlertDialogFragment
        versionAlertDialogFragment!!.setOnDismissListener {
            versionAlertDialogFragment = null
        }
    }

    /**
     * Same replacement as removeOldVersionFragmentAndSetCurrentFragment, but for the email
     * registration prompt.
     */
    private fun removeOldAuthFragmentAndSetCurrentFragment(newAlertDialogFragment: AlertDialogFragment) {
        authAlertDialogFragment?.let {
            if (AlertDialogFragment.isShow()) {
                it.dismiss()
            }
        }
        authAlertDialogFragment = newAlertDialogFragment
        authAlertDialogFragment!!.setOnDismissListener {
            authAlertDialogFragment = null
        }
    }

    /**
     * Reads the JSON list under the literal key that newIntentWithRequiredTermsOfUses writes, from
     * the latest Intent set by onNewIntent. An empty list opens nothing. A missing key throws at
     * the !!.
     */
    private fun showRequiredTermsOfUse() {
        val requiresJsonString = intent.getStringExtra("required_terms_of_uses")!!
        val termsOfUses = SafeJSONArray(requiresJsonString).toList { TermsOfUse(it) }
        val alertMessage = getString(R.string.generic_terms_of_use_updated_message)
        if (termsOfUses.isNotEmpty()) {
            GenericTermsOfUseActivity.show(this, termsOfUses, alertMessage, false, RequiredTermsOfUseAcceptor)
        }
    }

    /**
     * Adds the fragment with its tag the first time and shows it on later calls. The new fragment
     * is capped at RESUMED, and the fragment it replaces is hidden and capped at STARTED, so only
     * the visible one is resumed. Asking for the fragment already current makes no transaction.
     */
    private fun showFragment(fragment: Fragment, tag: String) {
        if (currentFragment == fragment) {
            return
        }

        supportFragmentManager.beginTransaction().let {
            if (fragment.isAdded) {
                it.show(fragment)
            }
            else {
                it.add(R.id.container, fragment, tag)
            }
            it.setMaxLifecycle(fragment, Lifecycle.State.RESUMED)

            currentFragment?.let { current ->
                it.hide(current).setMaxLifecycle(current, Lifecycle.State.STARTED)
            }
            it.commit()
        }

        currentFragment = fragment
    }

    companion object {
        private const val TAG = "TopActivity"

        /**
         * Static forms of the local visibility and enabled helpers in
         * showOrHideStatusSelectButtons, taking the views as parameters.
         */
        fun setButtonsVisibility(overlayView: View, ownedButton: View, wishedButton: View, visibility: Int) {
            listOf(overlayView, ownedButton, wishedButton).forEach { it.visibility = visibility }
        }

        fun setButtonsEnabled(overlayView: View, ownedButton: View, wishedButton: View, addButton: View, enabled: Boolean) {
            listOf(overlayView, ownedButton, wishedButton, addButton).forEach { it.isEnabled = enabled }
        }

        private const val EXTRA_OPEN_TAB = "open_ownerships"
        private const val TAG_OWNERSHIPS = "ownerships"
        private const val EXTRA_OPEN_TAB_LOCATION = "open_tab_location"
        private const val EXTRA_NOTIFICATION_ID = "landing_notification_id"
        private const val EXTRA_OPEN_CHANNEL = "open_channel"
        private const val TAG_CHANNELS = "channels"
        private const val EXTRA_OPEN_SETTINGS = "open_settings"
        private const val TAG_SETTINGS = "settings"
        private const val TAG_NOTIFICATIONS = "notifications"
        private const val EXTRA_LINKAGE_ACTION = "linkage_action"
        private const val EXTRA_LINKAGE_PARAMS = "linkage_params"
        private const val EXTRA_OWNERSHIP_STATUS = "ownershipStatus"

        private const val REQCODE_PRODUCT_SELECT = 2
        private const val REQCODE_TERMS_OF_USE = 3
        private const val REQCODE_PRODUCT_REGISTER = 5

        private const val EXTRA_OPEN_MYTOKYOGAS_SETTINGS = "show_mytokyogas_settings"
        private const val EXTRA_OPEN_MYTOKYOGAS_SETTINGS_ACTION = "show_mytokyogas_settings_action"

        private const val EXTRA_SHOW_REQUIRED_TERMS_OF_USES = "show_required_terms_of_uses"

        fun newIntent(context: Context): Intent {
            return Intent(context, TopActivity::class.java)
        }

        /**
         * The builders below each set one of the extras that processIntent reads and then removes.
         * This one carries a tab tag for switchToTab, for example "ownerships/owned".
         */
        private fun newIntentToOpenTab(context: Context, tabName: String): Intent {
            var intent = Intent(context, TopActivity::class.java)
            intent.putExtra(EXTRA_OPEN_TAB, tabName)
            return intent
        }

        fun newIntentToOpenOwned(context: Context): Intent {
            return newIntentToOpenTab(context, "ownerships/owned")
        }

        fun newIntentToOpenWishlist(context: Context): Intent {
            return newIntentToOpenTab(context, "ownerships/wishlist")
        }

        fun newIntentToOpenArticles(context: Context): Intent {
            return newIntentToOpenTab(context, "channels/articles")
        }

        /**
         * Stores the enum name, which processIntent matches against the four TabLocation names.
         */
        fun newIntentToOpenTabLocation(context: Context, tabLocation: TopTabDataSet.TabLocation): Intent {
            var intent = newIntent(context)
            intent.putExtra(EXTRA_OPEN_TAB_LOCATION, tabLocation.name)
            return intent
        }

        fun newIntentToOpenChannel(context: Context, channelName: String): Intent {
            var intent = Intent(context, TopActivity::class.java)
            intent.putExtra(EXTRA_OPEN_CHANNEL, channelName)
            return intent
        }

        /**
         * Negative ids are not stored, so the Intent carries no landing notification and the field
         * keeps its -1 default.
         */
        fun newIntentForNotification(context: Context, notificationId: Long): Intent {
            var intent = newIntent(context)
            if (notificationId >= 0L) {
                intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId)
            }
            return intent
        }

        fun newIntentToOpenSettings(context: Context, action: String): Intent {
            var intent = Intent(context, TopActivity::class.java)
            intent.putExtra(EXTRA_OPEN_SETTINGS, action)
            return intent
        }

        fun newIntentWithLinkageParams(context: Context, action: String, params: String): Intent {
            var intent = TopActivity.newIntent(context)
            intent.putExtra(EXTRA_LINKAGE_ACTION, action)
            intent.putExtra(EXTRA_LINKAGE_PARAMS, params)
            return intent
        }

        /**
         * Writes both the flag and the action, because processIntent checks the flag but reads the
         * action.
         */
        fun newIntentToOpenMyTokyoGasSettingsWithAction(context: Context, action: MyTokyoGasSettingsActivity.Action = MyTokyoGasSettingsActivity.Action.DEFAULT): Intent {
            var intent = TopActivity.newIntent(context)
            intent.putExtra(EXTRA_OPEN_MYTOKYOGAS_SETTINGS, true)
            intent.putExtra(EXTRA_OPEN_MYTOKYOGAS_SETTINGS_ACTION, action)
            return intent
        }

        fun newIntentWithRequiredTermsOfUses(context: Context, requirements: List<TermsOfUse>): Intent {
            var intent = newIntent(context)
            // The terms are stored as a JSON array of each item's json, and the flag extra
            // triggers showRequiredTermsOfUse.
            intent.putExtra("required_terms_of_uses", SafeJSONArray.Builder().putIter(requirements) { it.json }.toString())
            intent.putExtra(EXTRA_SHOW_REQUIRED_TERMS_OF_USES, true)
            return intent
        }

        /**
         * Copies only the data URI onto a VIEW Intent, so processIntent routes it through its
         * ACTION_VIEW branch. The original's other extras and flags are dropped.
         */
        fun newIntentForSchemeLaunch(context: Context, originalIntent: Intent): Intent {
            var intent = newIntent(context)
            intent.action = Intent.ACTION_VIEW
            intent.data = originalIntent.data
            return intent
        }
    }
}
