/*
 * Shows a swipeable tutorial whose pages depend on the requested type, and on first launch ends
 * with a terms-of-use page whose agreement starts the login. onCreate reads the intent extras,
 * builds TutorialAdapter and links the pager and the page control so each one moves the other,
 * sending an analytics event for each page shown. During initial setup the adapter fetches the
 * terms in the background into a shared TermsOfUseData and rebuilds its pages when the response
 * arrives. When the terms page reports agreement through onComplete, onInitialSetup logs in while
 * setupDialogShown blocks repeat calls, then opens a pending deep link or the auth selection
 * screen and finishes.
 */
package com.evvaren.instructionmanualapp.tutorial

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.DeepLinkHandler
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.UrlHandler
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.settings.AuthSelectActivity
import com.evvaren.instructionmanualapp.util.EventTracker

class TutorialActivity : EventTracker.GATrackingAppCompatActivity(), TermsOfUseFragment.OnCompleteListener {

    /**
     * Set from the first-launch extra. It hides the title bar, turns off the back key, picks the
     * Launch events over the Settings events and makes the adapter add the terms page. It must be
     * read before TutorialAdapter is built in onCreate, because the adapter's init checks it.
     */
    private var initialSetup = false
    /**
     * True while a login request is running, so a second agreement callback does not start another
     * one. The login completion handler clears it on success and on failure.
     */
    var setupDialogShown = false

    enum class TutorialType(val value: String) {
        APP("app"),
        MYTOKYOGAS("mytokyogas"),
        AU("au");

        companion object {
            /**
             * A null or unknown string, such as a missing extra, falls back to APP instead of
             * failing.
             */
            fun fromString(value: String?): TutorialType {
                for (type in values()) {
                    if (type.value == value) {
                        return type
                    }
                }
                return APP
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)

        initialSetup = intent.getBooleanExtra(EXTRA_FIRST,false)
        val type = TutorialType.fromString(intent.getStringExtra(EXTRA_TYPE))
        val popup = intent.getBooleanExtra(EXTRA_POPUP, false)

        // During initial setup the title bar, and with it any way back, is hidden.
        findViewById<RelativeLayout>(R.id.titleBarLayout).visibility = if (initialSetup) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.titleLabel).text = when (type) {
            TutorialType.APP -> resources.getString(R.string.tutorial_title)
            TutorialType.MYTOKYOGAS -> resources.getString(R.string.mytokyogas_tutorial_title)
            TutorialType.AU -> resources.getString(R.string.au_tutorial_title)
        }

        // The adapter's page list is fixed here, so the page count read below stays valid for the
        // life of the activity.
        val adapter = TutorialAdapter(supportFragmentManager, type)
        val pager = findViewById<TutorialPageViewPager>(R.id.pager)
        val control = findViewById<TutorialPageControlView>(R.id.pageView)
        val skipTextView = findViewById<TextView>(R.id.skipTutorial)

        // Builds a fresh fragment for position 0 only to classify it, so that the first page's
        // event is sent. That fragment is never added to the pager.
        sendEvent(adapter.getItem(0))

        // Popup mode shows next and close buttons in place of the back button and the page
        // control.
        findViewById<View>(R.id.nextButton).visibility = if (popup) View.VISIBLE else View.GONE
        findViewById<View>(R.id.closeButton).visibility = if (popup) View.VISIBLE else View.GONE
        findViewById<View>(R.id.backButton).visibility = if (popup) View.GONE else View.VISIBLE
        control.visibility = if (popup) View.GONE else View.VISIBLE

        // The control gets the same page count as the adapter, and tapping it moves the pager. The
        // pager callback below moves the control back.
        control.pageNum = adapter.count
        control.onPageChanged = { index ->
            pager.currentItem = index
        }

        // The skip link starts hidden and is hidden again on every page change. Clicking it jumps
        // to the last index. For example, APP in initial setup has 8 pages, so it jumps to index
        // 7, the terms page.
        skipTextView.visibility = View.GONE
        skipTextView.setOnClickListener {
            pager.currentItem = adapter.count - 1
        }

        pager.adapter = adapter
        pager.onPageChange = { pagePosition ->
            adapter.getItem(pagePosition).let { item ->
                if (item is TermsOfUseFragment) {
                    // Non-null only during initial setup. TermsOfUseData starts with an empty
                    // body, so an empty body means the fetch failed or has not finished yet. In
                    // that state the failure message appears each time the terms page is reached.
                    adapter.getTermsOfUseData()?.let { data ->
                        if (data.body.isEmpty()) {
                            val dialog = AlertDialogFragment()
                            dialog.showMessageWithCloseButton(
                                this,
                                resources.getString(R.string.termsofuse_fetch_failure_message)
                            )
                        }
                    }
                }
                sendEvent(item)
            }
            control.setCurrentPageIndex(pagePosition)
            skipTextView.visibility = View.GONE
        }
    }

    /**
     * Any fragment that is not an ImageFragment counts as a terms-of-use view. initialSetup
     * chooses between the launch and settings variants.
     */
    fun sendEvent(fragment: Fragment) {
        if (fragment is ImageFragment) {
            if (initialSetup) {
                EventTracker.Event.LaunchShowTutorial(fragment.label).send()
            } else {
                EventTracker.Event.SettingsShowTutorial(fragment.label).send()
            }
        }
        else {
            if (initialSetup) {
                EventTracker.Event.LaunchShowTermsOfUse(EventTracker.TermsOfUseType.TORISETSU).send()
            } else {
                EventTracker.Event.SettingsShowTermsOfUse(EventTracker.TermsOfUseType.TORISETSU).send()
            }
        }
    }


    fun onCloseClicked(view: View) {
        onReturnClicked(view)
    }

    /**
     * Always returns RESULT_OK with agreed set to false, so callers must check the extra and not
     * the result code.
     */
    fun onReturnClicked(view: View?) {
        val intent = Intent().apply {
            putExtra("agreed", false)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * During initial setup the back key is ignored, so the user can only leave by agreeing to the
     * terms. Otherwise it behaves like the return button.
     */
    override fun onBackPressed() {
        if (!initialSetup) {
            onReturnClicked(null)
        }
    }

    /**
     * Does nothing when the version is null. Otherwise it sends the agreement event.
     */
    override fun onComplete(termsOfUseVersion: String?, action: String?) {
        termsOfUseVersion?.let { version ->
            if (initialSetup) {
                EventTracker.Event.LaunchAgreeTermsOfUse(EventTracker.TermsOfUseType.TORISETSU, version).send()
            } else {
                EventTracker.Event.SettingsAgreeTermsOfUse(EventTracker.TermsOfUseType.TORISETSU, version).send()
            }
            // Login runs only when no access key is stored yet. When one exists, agreeing only
            // sends the event.
            if (SettingData.sharedInstance().accessKey.isEmpty()) {
                // 初期設定の場合
                onInitialSetup(action, version)
            }
        }
    }

    override fun onAgreeChecked(termsOfUseVersion: String?, checked: Boolean) {
    }

    /**
     * The guard makes repeated agreement callbacks during one request return early.
     */
    private fun onInitialSetup(action: String?, termsOfUseVersion: String) {
        //　ログイン処理
        if (setupDialogShown) {
            return
        } else {
            setupDialogShown = true
        }
        val dialog = AlertDialogFragment()
        val title = applicationContext.resources.getString(R.string.initial_setup_running_dialog_title)
        val body = applicationContext.resources.getString(R.string.initial_setup_running_dialog_message)
        // Shows a progress dialog with no buttons, which the completion handler dismisses.
        dialog.show(supportFragmentManager, title, body, AlertDialogFragment.BUTTON_ID_NONE, true)

        NetworkManager.logInWithCompletionHandler(termsOfUseVersion) { response ->
            dialog.dismiss()
            // Cleared before checking the result, so after a failure the user can agree again to
            // retry.
            setupDialogShown = false
            if (response.ok()) {
                // セットアップ成功
                SettingData.sharedInstance().termsOfUseVersion = termsOfUseVersion

                // A pending deep link that can be handled before sign-in is opened and removed
                // from the queue. In every other case the auth selection screen opens in initial
                // sign-in mode.
                val urlHandler = UrlHandler(this@TutorialActivity)
                val urlStr = DeepLinkHandler.getPendingUrl()
                if (urlStr != null && urlHandler.canHandleUrlBeforeSignIn(urlStr)) {
                    // 保留中のURLを処理する
                    urlHandler.hookTorisetsuUrl(urlStr, true)
                    DeepLinkHandler.popPendingUrl()
                } else {
                    // 認証方法選択画面へ遷移
                    startActivity(AuthSelectActivity.newIntent(this@TutorialActivity, AuthSelectActivity.Mode.INITIAL_SIGN_IN))
                }
                // Finishes only on success. On failure the activity stays on the terms page.
                finish()
            } else {
                // セットアップ失敗
                val dialog = AlertDialogFragment()
                // The failure dialog only closes itself and has no retry action.
                dialog.clickListener = { _, _ ->
                    dialog.dismiss()
                }
                val title = applicationContext.resources.getString(R.string.initial_setup_failed_dialog_title)
                val body = applicationContext.resources.getString(R.string.initial_setup_failed_dialog_message)

                dialog.show(supportFragmentManager, title, body, AlertDialogFragment.BUTTON_ID_OK)
            }
        }
    }

    /**
     * One tutorial page showing a colour, an image and text, all read from its arguments so the
     * page can be rebuilt when the pager recreates it.
     */
    class ImageFragment : Fragment() {
        companion object {
            fun newInstance(color: Int, resourceId: Int, title: String, body: String, label: String): ImageFragment {
                val fragment = ImageFragment()
                val useInSupportModeBundle = Bundle()
                useInSupportModeBundle.putInt("color", color)
                useInSupportModeBundle.putInt("resId", resourceId)
                useInSupportModeBundle.putString("title", title)
                useInSupportModeBundle.putString("body", body)
                useInSupportModeBundle.putString("label", label)
                fragment.setArguments(useInSupportModeBundle)
                fragment.label = label
                return fragment
            }
        }

        /**
         * Set directly by newInstance, and restored from the arguments in onCreate after the
         * fragment is recreated. sendEvent reports it.
         */
        var label: String = ""

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            arguments?.let {
                label = it.getString("label") ?: ""
            }
        }


        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val layout = inflater.inflate(R.layout.fragment_tutorialimage, null)

            val argument = arguments
            // With no arguments, the layout keeps its default colour, image and text.
            if (argument != null) {
                layout.findViewById<View>(R.id.background).setBackgroundColor(argument.getInt("color"))
                layout.findViewById<ImageView>(R.id.imageView).setImageResource(argument.getInt("resId"))
                layout.findViewById<TextView>(R.id.titleTextView).text = argument.getString("title")
                layout.findViewById<TextView>(R.id.bodyTextView).text = argument.getString("body")
            }
            return layout
        }
    }

    /**
     * An inner class, because it reads the activity's resources and its initialSetup flag.
     */
    inner class TutorialAdapter(fm: FragmentManager, type: TutorialType): FragmentStatePagerAdapter(fm){

        /**
         * Holds only TutorialData and TermsOfUseData values, in page order. getItem relies on
         * that.
         */
        private val tutorialDataList = mutableListOf<Any>()
        init {
            // APP gets four intro pages, then the two account-type pages, then one more page: 7 in
            // all. The other two types each get only their own page.
            if (type == TutorialType.APP) {
                tutorialDataList.addAll(listOf(
                    TutorialData(resources.getColor(R.color.tutorial_background_color_1), R.drawable.tutorialview_tutorial01, applicationContext.resources.getString(R.string.tutorial_title_1), applicationContext.resources.getString(R.string.tutorial_message_1), "1"),
                    TutorialData(resources.getColor(R.color.tutorial_background_color_2), R.drawable.tutorialview_tutorial02, applicationContext.resources.getString(R.string.tutorial_title_2), applicationContext.resources.getString(R.string.tutorial_message_2), "2"),
                    TutorialData(resources.getColor(R.color.tutorial_background_color_3), R.drawable.tutorialview_tutorial03, applicationContext.resources.getString(R.string.tutorial_title_3), applicationContext.resources.getString(R.string.tutorial_message_3), "3"),
                    TutorialData(resources.getColor(R.color.tutorial_background_color_4), R.drawable.tutorialview_tutorial04, applicationContext.resources.getString(R.string.tutorial_title_4), applicationContext.resources.getString(R.string.tutorial_message_4), "4")))
            }
            if (type == TutorialType.APP || type == TutorialType.MYTOKYOGAS) {
                tutorialDataList.add(TutorialData(resources.getColor(R.color.tutorial_background_color_mtg), R.drawable.tutorialview_tutorial_mtg, applicationContext.resources.getString(R.string.tutorial_title_mtg), applicationContext.resources.getString(R.string.tutorial_message_mtg), "mytokyogas1"))
            }
            if (type == TutorialType.APP || type == TutorialType.AU) {
                tutorialDataList.add(TutorialData(resources.getColor(R.color.tutorial_background_color_au), R.drawable.tutorialview_tutorial_au, applicationContext.resources.getString(R.string.tutorial_title_au), applicationContext.resources.getString(R.string.tutorial_message_au), "auid1"))
            }
            if (type == TutorialType.APP) {
                tutorialDataList.add(TutorialData(resources.getColor(R.color.tutorial_background_color_daccount), R.drawable.tutorialview_tutorial_daccount, applicationContext.resources.getString(R.string.tutorial_title_daccount), applicationContext.resources.getString(R.string.tutorial_message_daccount), "daccount1"))
            }
            // In initial setup the terms page is added last, so it is the final page.
            if (initialSetup) {
                EventTracker.Event.LaunchBeginTutorial().send()
                // 利用規約をAPI経由で取得し、取得後にページを更新する
                val termsOfUseUrl = ApplicationData.sharedInstance().apiClientsTermsOfUseURL(ApplicationData.termsOfUseType)
                // One instance is shared by the list and the callback. The callback fills it in
                // place, then calls notifyDataSetChanged so the terms fragment is rebuilt with the
                // fetched body. On a failed response it is still called, and the body stays empty.
                val termOfUseData = TermsOfUseData()
                NetworkManager.getRequestWithURL(url = termsOfUseUrl, payload = NetworkManager.Payload(),  completionHandler = { response ->
                    if (response.ok()) {
                        response.resultAsJson?.let { json ->
                            termOfUseData.version = json.getStringOrBlank("version")
                            termOfUseData.body = json.getStringOrBlank("body")
                            termOfUseData.contentType = json.getStringOrBlank("content_type")

                        }
                    }
                    notifyDataSetChanged()
                }
                )
                // Added at once, before any response, so the page count is final before the pager
                // is attached.
                tutorialDataList.add(termOfUseData)
            }
        }

        /**
         * Marks every page as changed, so notifyDataSetChanged destroys and recreates all
         * fragments and the terms page picks up the fetched text.
         */
        override fun getItemPosition(any: Any): Int {
            return POSITION_NONE
        }

        /**
         * Returns the first terms entry, or null when there is none. That only happens outside
         * initial setup.
         */
        fun getTermsOfUseData(): TermsOfUseData? {
            for (data in tutorialDataList) {
                if (data is TermsOfUseData) {
                    return data
                }
            }
            return null
        }

        /**
         * Builds a new fragment on each call. onCreate also calls it just to classify pages. The
         * else branch cannot be hit while the list holds only the two data types.
         */
        override fun getItem(position: Int): Fragment {
            return when (val obj = tutorialDataList[position]) {
                is TutorialData -> ImageFragment.newInstance(obj.color, obj.resourceId, obj.title, obj.body, obj.label)
                is TermsOfUseData -> TermsOfUseFragment.newInstance(obj.body, obj.version, obj.contentType, false)
                else -> throw Exception("never reached")
            }
        }

        override fun getCount(): Int =  tutorialDataList.size

        override fun getPageTitle(position: Int): CharSequence {
            return "Page $position"
        }
    }

    data class TutorialData(val color: Int, val resourceId: Int, val title: String, val body: String, val label: String)
    /**
     * Mutable, because the terms request fills it after the adapter has already added it. A null
     * version makes onComplete skip agreement and login.
     */
    data class TermsOfUseData(var version: String? = null, var body: String = "", var contentType: String = "")

    companion object {
        private const val EXTRA_FIRST = "first"
        private const val EXTRA_TYPE = "type"
        private const val EXTRA_POPUP = "popup"
        private const val TAG = "TutorialActivity"

        /**
         * Sets up the first-launch flow: the full APP page set, initial setup on, not a popup.
         */
        fun newIntentForFirstLaunch(context: Context): Intent {
            val intent = Intent(context, TutorialActivity::class.java)
            intent.putExtra(EXTRA_TYPE, TutorialType.APP.value)
            intent.putExtra(EXTRA_FIRST, true)
            intent.putExtra(EXTRA_POPUP, false)
            return intent
        }

        /**
         * Always turns initial setup off, so these tutorials never show the terms page or start a
         * login.
         */
        fun newIntent(context: Context, type: TutorialType, popup: Boolean = false): Intent {
            val intent = Intent(context, TutorialActivity::class.java)
            intent.putExtra(EXTRA_TYPE, type.value)
            intent.putExtra(EXTRA_FIRST, false)
            intent.putExtra(EXTRA_POPUP, popup)
            return intent
        }
    }

}
