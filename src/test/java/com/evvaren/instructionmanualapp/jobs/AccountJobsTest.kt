/*
 * Drives the account screens end to end under Robolectric. Each test opens activities from their
 * intents, fills and clicks views, and answers dialogs. It then checks both the app's SettingData
 * state and what JobsBackend reports over http. Mailed links and browser pages are read from the
 * backend and posted to it directly, and the app's return links go through UrlHandler. Started
 * activities are taken one at a time from the application's shadow queue, so each next() call must
 * match the order in which screens launch them. TestServer.waitUntil runs the main looper while
 * waiting for network replies.
 */
package com.evvaren.instructionmanualapp.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.TestServer
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.UrlHandler
import com.evvaren.instructionmanualapp.au.AuTermsOfUseActivity
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.productcontent.WebContentActivity
import com.evvaren.instructionmanualapp.productsearch.UserProfileEditActivity
import com.evvaren.instructionmanualapp.settings.AboutAppActivity
import com.evvaren.instructionmanualapp.settings.AccountSettingsActivity
import com.evvaren.instructionmanualapp.settings.AccountSwitchingActivity
import com.evvaren.instructionmanualapp.settings.AddressChangeActivity
import com.evvaren.instructionmanualapp.settings.AuthSelectActivity
import com.evvaren.instructionmanualapp.settings.CancelMembershipActivity
import com.evvaren.instructionmanualapp.settings.DebugModeActivity
import com.evvaren.instructionmanualapp.settings.OtherSettingsActivity
import com.evvaren.instructionmanualapp.settings.PasswordChangeActivity
import com.evvaren.instructionmanualapp.settings.PasswordInitActivity
import com.evvaren.instructionmanualapp.settings.SettingsFragment
import com.evvaren.instructionmanualapp.settings.SignInActivity
import com.evvaren.instructionmanualapp.settings.SignUpActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sign-up and sign-in, the account, the profile and other settings, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * A new backend per test instance; stop() runs after every test.
     */
    private val backend = JobsBackend()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.stop()

    /**
     * Each call removes the next started-activity intent from the application's queue, so calls
     * must follow the order in which screens were launched.
     */
    private fun next(): Intent = shadowOf(app).nextStartedActivity

    /** Sign-up by mail from the sign-up selector, the mailed link sets the password, then sign-in with the data merged. */
    private fun signUpAndIn(email: String, password: String) {
        // Tapping the mail item on the selector starts SignUpActivity, which next() picks up.
        val select = open<AuthSelectActivity>(AuthSelectActivity.newIntent(app))
        select.tap(select.getString(R.string.sign_up_select_button_mail))
        val signUp = open<SignUpActivity>(next())
        signUp.findViewById<EditText>(R.id.idEditText).setText(email)
        signUp.findViewById<android.view.View>(R.id.confirmButton).performClick()
        // Waits for the confirmation view that shows the mailed address; the link is then read
        // from the backend.
        TestServer.waitUntil { signUp.findViewById<android.view.View>(R.id.sending_email_message) != null }
        assertTrue(signUp.findViewById<android.widget.TextView>(R.id.sending_email_message).text.contains(email))
        val link = backend.mailedLink(email)
        // The token is the link text after token=. It is posted back with the new password, and
        // the page body must contain the expected text.
        assertTrue(backend.http("POST", link, mapOf("token" to link.substringAfter("token="), "password" to password)).second.contains("完了"))

        // MergeStatus.YES asks for the device's data to be merged into the account on sign-in.
        val signIn = open<SignInActivity>(SignInActivity.newIntent(app, SignInActivity.MergeStatus.YES))
        signIn.findViewById<EditText>(R.id.idEditText).setText(email)
        signIn.findViewById<EditText>(R.id.passwordEditText).setText(password)
        signIn.findViewById<android.view.View>(R.id.confirmButton).performClick()
        // Sign-in ends by finishing its screen and starting TopActivity.
        TestServer.waitUntil { signIn.isFinishing }
        assertEquals(TopActivity::class.java.name, next().component!!.className)
    }

    @Test
    fun signUpByMailThenSignInAndAWrongPasswordIsRefused() {
        signUpAndIn("new@example.com", "password1")
        // isSignedIn reads the state that the sign-in saved in SettingData.
        assertTrue(SettingData.sharedInstance().isSignedIn())

        val again = open<SignInActivity>(SignInActivity.newIntent(app))
        again.findViewById<EditText>(R.id.idEditText).setText("new@example.com")
        again.findViewById<EditText>(R.id.passwordEditText).setText("wrong-one")
        again.findViewById<android.view.View>(R.id.confirmButton).performClick()
        // Both conditions are needed: the error dialog and the re-enabled button together show
        // that the refused request has finished.
        TestServer.waitUntil { topDialog() != null && again.findViewById<android.view.View>(R.id.confirmButton).isEnabled }
        assertTrue(dialogText(), dialogText().contains("パスワード"))
        // A refused sign-in leaves the screen open for another try.
        assertFalse(again.isFinishing)
    }

    @Test
    fun aPasswordResetMailsALinkAndAnUnknownAddressIsRefused() {
        signUpAndIn("reset@example.com", "password1")
        // newIntentForReset opens the password screen in its reset mode.
        val reset = open<PasswordInitActivity>(PasswordInitActivity.newIntentForReset(app))
        reset.findViewById<EditText>(R.id.mailAddress).setText("nobody@example.com")
        reset.findViewById<android.view.View>(R.id.confirmButton).performClick()
        // An address with no account gets an error dialog instead of a mail.
        awaitOkDialog()
        assertTrue(dialogText(), dialogText().contains("登録されていません"))
        pressDialog()

        reset.findViewById<EditText>(R.id.mailAddress).setText("reset@example.com")
        reset.findViewById<android.view.View>(R.id.confirmButton).performClick()
        // The second text appears once the mail is sent, and it names the address.
        TestServer.waitUntil { reset.findViewById<android.view.View>(R.id.initPasswordSecondText) != null }
        assertTrue(reset.findViewById<android.widget.TextView>(R.id.initPasswordSecondText).text.contains("reset@example.com"))
        val link = backend.mailedLink("reset@example.com")
        assertTrue(link, link.contains("token="))
        backend.http("POST", link, mapOf("token" to link.substringAfter("token="), "password" to "password9"))
        // Signing in with the new password answers 200, so the reset took effect on the server.
        assertEquals("200", backend.http("POST", "api/accounts/sign_in", mapOf("email" to "reset@example.com", "password" to "password9")).first)
    }

    @Test
    fun openIdSignInGoesThroughTheBrowserAndReturnsByDeepLink() {
        val select = open<AuthSelectActivity>(AuthSelectActivity.newIntent(app, action = AuthSelectActivity.Action.SIGNIN))
        select.tap(select.getString(R.string.sign_in_select_button_google))
        pressDialog() // the merge confirmation
        // Waits until an activity is queued; the first one is the ACTION_VIEW browser intent.
        TestServer.waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val browser = next()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The session id comes from the browser URL's query; here the pair's first part is the
        // app's return link.
        val back = backend.http("POST", browser.data.toString(), mapOf("session" to browser.data!!.getQueryParameter("session")!!, "account" to "g@example.com")).first

        // the browser hands the page's end, the app's link, to the app's link handler (TopActivity's UrlHandler)
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(back)).setPackage(app.packageName)
        // The return link resolves to TopActivity within the app's package, which is what lets the
        // browser hand it back to the app.
        assertEquals(TopActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        // A plain FragmentActivity hosts the handler, whose started intent reopens
        // AuthSelectActivity to finish the sign-in.
        val top = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        assertTrue(UrlHandler(top).hookTorisetsuUrl(view.data!!))
        val returned = shadowOf(top).nextStartedActivity
        val finish = open<AuthSelectActivity>(returned)
        TestServer.waitUntil { finish.isFinishing }
        // Finishing the selector completes the sign-in, as isSignedIn then shows.
        assertTrue(SettingData.sharedInstance().isSignedIn())
        // a return link without its session id is not taken
        assertFalse(UrlHandler(top).hookTorisetsuUrl(Uri.parse("biz.torisetsu.app://oidc/sessions")))
    }

    @Test
    fun accountPasswordChangeSignOutAndASignInWithoutMergingDropsTheDevicesProducts() {
        signUpAndIn("acc@example.com", "password1")
        val account = open<AccountSettingsActivity>(AccountSettingsActivity.newIntent(app))
        account.tap(account.getString(R.string.account_settings_item_change_password))
        val change = open<PasswordChangeActivity>(next())
        // A wrong old password is refused with a dialog first; the same screen is then reused with
        // the right one.
        change.findViewById<EditText>(R.id.oldPassword).setText("not-it")
        change.findViewById<EditText>(R.id.newPassword).setText("password2")
        change.findViewById<EditText>(R.id.confirmNewPassword).setText("password2")
        change.findViewById<android.view.View>(R.id.confirmButton).performClick()
        awaitOkDialog()
        assertTrue(dialogText(), dialogText().contains("パスワード"))
        pressDialog()
        change.findViewById<EditText>(R.id.oldPassword).setText("password1")
        change.findViewById<android.view.View>(R.id.confirmButton).performClick()
        awaitOkDialog()
        pressDialog()
        assertTrue(change.isFinishing)

        // Sign-out asks for confirmation, shows the server's message and then finishes the account
        // screen.
        account.tap(account.getString(R.string.account_settings_item_sign_out))
        pressDialog()
        awaitAndPressOk() // the server's message
        assertTrue(account.isFinishing)
        assertFalse(SettingData.sharedInstance().isSignedIn())

        // a product registered while signed out is dropped by a sign-in without merging
        register(1003)
        sync()
        val select = open<AuthSelectActivity>(AuthSelectActivity.newIntent(app, action = AuthSelectActivity.Action.SIGNIN))
        // Clicking the switch turns merging off, so the selector's dialog asks with the not-merge
        // message.
        select.findViewById<android.view.View>(R.id.mergeSwitch).performClick()
        select.tap(select.getString(R.string.sign_in_select_button_mail))
        // The message is formatted with 1 for the one product registered while signed out, and 0
        // for the two other counts.
        assertEquals(app.getString(R.string.sign_in_select_message_check_ownerships_not_merge, 1, 0, 0), dialogText())
        pressDialog()
        val signIn = open<SignInActivity>(next())
        signIn.findViewById<EditText>(R.id.idEditText).setText("acc@example.com")
        signIn.findViewById<EditText>(R.id.passwordEditText).setText("password2")
        signIn.findViewById<android.view.View>(R.id.confirmButton).performClick()
        TestServer.waitUntil { signIn.isFinishing }
        assertTrue(SettingData.sharedInstance().isSignedIn())
        // Without merging, the device keeps no ownerships and the server never receives product
        // 1003.
        assertEquals(0, OwnershipDataSet.dataSet().countAll)
        assertFalse(backend.http("GET", "api/ownerships").second.contains("\"product_id\":1003"))
    }

    @Test
    fun aMailAddressChangeIsConfirmedByTheMailedLinkAndAMalformedAddressIsRefused() {
        signUpAndIn("old@example.com", "password1")
        val account = open<AccountSettingsActivity>(AccountSettingsActivity.newIntent(app))
        account.tap(account.getString(R.string.account_settings_item_change_mail_address))
        val change = open<AddressChangeActivity>(next())
        // Fills both address fields with the same value and the current password, then sends.
        fun send(address: String) {
            change.findViewById<EditText>(R.id.mailAddress).setText(address)
            change.findViewById<EditText>(R.id.confirmMailAddress).setText(address)
            change.findViewById<EditText>(R.id.password).setText("password1")
            change.findViewById<android.view.View>(R.id.confirmButton).performClick()
        }
        send("not-an-address")
        awaitOkDialog()
        // A malformed address gets an error dialog and no mail.
        assertTrue(dialogText(), dialogText().contains("形式"))
        pressDialog()
        send("moved@example.com")
        TestServer.waitUntil { change.findViewById<android.view.View>(R.id.sending_email_message) != null }
        val link = backend.mailedLink("moved@example.com")
        // Posting the mailed token confirms the change; the server profile then shows the new
        // primary_email.
        assertTrue(backend.http("POST", link, mapOf("token" to link.substringAfter("token="))).second.contains("完了"))
        assertTrue(backend.http("GET", "api/accounts/profile").second.contains("\"primary_email\":\"moved@example.com\""))
    }

    @Test
    fun switchingToAnotherAccountAndBackAndAWrongPasswordIsRefused() {
        signUpAndIn("other@example.com", "password1")
        // Signs the first account out through the backend so that the second one can sign up.
        backend.http("POST", "api/accounts/sign_out")
        signUpAndIn("main@example.com", "password1")
        val mainId = SettingData.sharedInstance().userId
        val account = open<AccountSettingsActivity>(AccountSettingsActivity.newIntent(app))
        account.tap(account.getString(R.string.settings_item_switch_account))
        // The switch screen is started for a result, so its intent comes from the account screen's
        // result queue, not from next().
        val started = shadowOf(account).nextStartedActivityForResult
        val switching = open<AccountSwitchingActivity>(started.intent)
        fun send(password: String) {
            switching.findViewById<EditText>(R.id.emailOfSwitchAccount).setText("other@example.com")
            switching.findViewById<EditText>(R.id.passwordOfSwitchAccount).setText(password)
            switching.findViewById<android.view.View>(R.id.switchSendButton).performClick()
            pressDialog() // the confirmation
        }
        send("wrong-one")
        awaitOkDialog()
        assertTrue(dialogText(), dialogText().contains("パスワード"))
        pressDialog()
        switching.findViewById<android.view.View>(R.id.isRegistOfAccount).performClick() // keep it in the list
        send("password1")
        awaitAndPressOk() // the server's message
        assertTrue(switching.isFinishing)
        // The device now acts as the switched-to user, with a userId other than the main one.
        assertTrue(SettingData.sharedInstance().isSwitchedUser())
        assertTrue(SettingData.sharedInstance().userId != mainId)
        // Feeding the switch screen's result back to the account screen makes that screen finish.
        shadowOf(account).receiveResult(started.intent, shadowOf(switching).resultCode, shadowOf(switching).resultIntent)
        assertTrue(account.isFinishing)

        val back = open<AccountSwitchingActivity>(AccountSwitchingActivity.newIntent(app))
        // Going back asks for confirmation, then shows the server's message.
        back.tap(back.getString(R.string.back_to_sign_in_user))
        pressDialog()
        awaitAndPressOk()
        assertFalse(SettingData.sharedInstance().isSwitchedUser())
        assertEquals(mainId, SettingData.sharedInstance().userId)
        // The other account stays switchable because it was kept in the list before switching.
        assertTrue(SettingData.sharedInstance().hasSwitchableUsers)
    }

    @Test
    fun theAuIdRowLinksThroughItsTermsAndLoginPageAndTheMyTokyoGasRowIsRefusedBesideIt() {
        signUpAndIn("rows@example.com", "password1")
        val account = open<AccountSettingsActivity>(AccountSettingsActivity.newIntent(app))
        account.tap(account.getString(R.string.account_settings_item_au_id))
        pressDialog() // "add it as a sign-in method?"
        val terms = open<android.app.Activity>(next())
        assertEquals(AuTermsOfUseActivity::class.java, terms.javaClass)
        // The returned screen is the one that must finish after the server's message.
        val auth = backend.agreeAndLogIn(terms, R.id.auIdSignInButton, "au-rows")
        awaitAndPressOk() // the server's message
        assertTrue(auth.isFinishing)
        // A successful link also restarts TopActivity.
        assertEquals(TopActivity::class.java.name, next().component!!.className)
        // SettingData now reports the service as linked to the account.
        assertTrue(SettingData.sharedInstance().hasAuAuth())

        val linked = open<AccountSettingsActivity>(AccountSettingsActivity.newIntent(app))
        linked.tap(linked.getString(R.string.account_settings_item_mytokyogas_id))
        pressDialog()
        // With one service already linked, the other row is refused with a dialog and starts
        // nothing.
        assertTrue(dialogText(), dialogText().contains("他サービス"))
        pressDialog()
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    @Test
    fun cancellingTheMembershipDeletesTheAccount() {
        signUpAndIn("gone@example.com", "password1")
        val cancel = open<CancelMembershipActivity>(CancelMembershipActivity.newIntent(app))
        // The delete button stays disabled until the acceptance row is clicked.
        assertFalse(cancel.findViewById<android.view.View>(R.id.deleteButton).isEnabled)
        cancel.findViewById<android.view.View>(R.id.acceptLayout).performClick()
        cancel.findViewById<android.view.View>(R.id.deleteButton).performClick()
        pressDialog()
        awaitAndPressOk() // the server's message
        awaitAndPressOk() // done
        assertTrue(cancel.isFinishing)
        assertFalse(SettingData.sharedInstance().isSignedIn())
        // The account is gone on the server too: a sign-in with the old credentials answers 400.
        assertEquals("400", backend.http("POST", "api/accounts/sign_in", mapOf("email" to "gone@example.com", "password" to "password1")).first)
    }

    @Test
    fun aGoogleAccountIsLinkedFromItsRowByTheBrowserAndUnlinkedAndAUsedReturnLinkIsRefused() {
        signUpAndIn("g-link@example.com", "password1")
        val account = open<AccountSettingsActivity>(AccountSettingsActivity.newIntent(app))
        account.tap(account.getString(R.string.account_settings_item_google))
        pressDialog() // "add it as a sign-in method?"
        TestServer.waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val browser = next()
        // As in the sign-in case, posting the session gives the return link in the pair's first
        // part.
        val back = Uri.parse(backend.http("POST", browser.data.toString(), mapOf("session" to browser.data!!.getQueryParameter("session")!!, "account" to "g@example.com")).first)
        val top = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        assertTrue(UrlHandler(top).hookTorisetsuUrl(back))
        val linking = open<AccountSettingsActivity>(shadowOf(top).nextStartedActivity)
        awaitAndPressOk() // the server's message
        assertTrue(linking.isFinishing)
        // The linking screen finishes after the server's message, and SettingData reports the
        // account as linked.
        assertTrue(SettingData.sharedInstance().hasGoogleAuth())
        val linked = open<AccountSettingsActivity>(next()) // the screen again, with the new state

        assertTrue(UrlHandler(top).hookTorisetsuUrl(back)) // the same return link once more
        val stale = open<AccountSettingsActivity>(shadowOf(top).nextStartedActivity)
        awaitOkDialog()
        // A reused return link gets an error dialog and leaves its screen open.
        assertTrue(dialogText(), dialogText().contains("認証が完了していません"))
        pressDialog()
        assertFalse(stale.isFinishing)

        // Tapping the linked row again removes the link after a confirmation and the server's
        // message.
        linked.tap(linked.getString(R.string.account_settings_item_google))
        pressDialog() // "remove it?"
        awaitAndPressOk()
        assertTrue(linked.isFinishing)
        assertFalse(SettingData.sharedInstance().hasGoogleAuth())
    }

    @Test
    fun anEditedProfileGoesOutWithTheNextHomeCall() {
        val edit = open<UserProfileEditActivity>(UserProfileEditActivity.newIntent(app))
        edit.tap(edit.getString(R.string.userprofileedit_residence))
        val list = edit.findViewById<ListView>(R.id.choiceListView)
        // Picks the second residence choice; performItemClick needs the item view, its position
        // and its id.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        edit.findViewById<android.view.View>(R.id.settingButton).performClick()
        assertTrue(edit.isFinishing)
        val chosen = SettingData.sharedInstance().province
        // Saving stores the chosen province locally and finishes the screen.
        assertTrue(chosen.isNotEmpty())

        // The profile reaches the server only with the next sync, and after that the backend
        // profile shows it.
        sync()
        val profile = JSONObject(backend.http("GET", "api/accounts/profile").second)
        assertTrue(profile.toString(), profile.toString().contains("\"province\":\"$chosen\""))
    }

    @Test
    fun otherSettingsAboutAppsHiddenDebugModeNeedsItsPasswordAndTheHelpLink() {
        val other = open<OtherSettingsActivity>(OtherSettingsActivity.newIntent(app))
        val before = SettingData.sharedInstance().productRegistrationContinueRegistration
        other.findViewById<android.view.View>(R.id.toggleSwitch).performClick()
        // The toggle flips the stored continue-registration setting at once.
        assertEquals(!before, SettingData.sharedInstance().productRegistrationContinueRegistration)

        val about = open<AboutAppActivity>(AboutAppActivity.newIntent(app))
        // This tap sequence on the title's left and right areas opens the password dialog.
        fun taps() = "LLRRRRL".forEach { about.findViewById<android.view.View>(if (it == 'L') R.id.title_left else R.id.title_right).performClick() }
        taps()
        // idle() lets the dialog show before its text field is read.
        idle()
        topDialog()!!.findViewById<EditText>(R.id.editTextView).setText("guess")
        pressDialog()
        // A wrong password starts nothing and shows its own dialog, which is pressed next.
        assertNull(shadowOf(about).peekNextStartedActivity())
        pressDialog() // the incorrect-password dialog
        taps()
        idle()
        // The right password comes from the debug_mode_password string resource.
        topDialog()!!.findViewById<EditText>(R.id.editTextView).setText(about.getString(R.string.debug_mode_password))
        pressDialog()
        val debug = shadowOf(about).nextStartedActivity
        assertEquals(DebugModeActivity::class.java.name, debug.component!!.className)
        // Opening DebugModeActivity checks that the screen starts from that intent.
        open<DebugModeActivity>(debug)

        // the help link of the settings tab opens the site's help page
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, SettingsFragment.newInstance()).commitNow()
        // Drains the intents queued while the fragment was set up, so next() returns the help
        // screen.
        while (shadowOf(app).nextStartedActivity != null) continue
        host.tap(host.getString(R.string.settings_item_help))
        val help = open<WebContentActivity>(next())
        val page = shadowOf(help.findViewById<android.webkit.WebView>(R.id.webContentView)).lastLoadedUrl
        assertEquals(ApplicationData.sharedInstance().helpURL(), page)
        // The backend serves the help page at that URL and answers 200, so the link points at a
        // real page.
        assertEquals("200", backend.http("GET", page).first)
    }
}
