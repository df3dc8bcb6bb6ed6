/*
 * Drives the linkage screens end to end under Robolectric against a JobsBackend, and checks both
 * the screens' outcome and the state held in SettingData or on the backend's API. Each test opens
 * a settings or list screen, follows the intents it starts through the shared helpers open and
 * next, and answers the dialogs that appear. The first three tests cover sign-in, link and unlink
 * from AuSettingsActivity and MyTokyoGasSettingsActivity, including the refusal when the terms box
 * is left unticked. The last test links an external service by its code. Order matters inside each
 * test: nextStartedActivity removes the intent it returns, so each started screen must be taken
 * off the queue before a later one can be read.
 */
package com.evvaren.instructionmanualapp.jobs

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.TestServer
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.au.AuSettingsActivity
import com.evvaren.instructionmanualapp.common.FullScreenTextActivity
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.mytokyogas.MyTokyoGasSettingsActivity
import com.evvaren.instructionmanualapp.settings.GenericTermsOfUseActivity
import com.evvaren.instructionmanualapp.settings.TorisetsuLinkageLinkActivity
import com.evvaren.instructionmanualapp.settings.TorisetsuLinkageListActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** au ID, myTOKYOGAS and external-service linkage, against the backend stand-in's pages and API. */
@RunWith(RobolectricTestRunner::class)
class LinkageJobsTest {
    /**
     * JUnit builds a new instance of the class for every test, so each test gets its own backend
     * and sees no other test's server state.
     */
    private val backend = JobsBackend()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Stops this test's backend after the test so it does not outlive it.
     */
    @After
    fun stop() = backend.stop()

    @Test
    fun auIdSignInAndUnlinkAndTermsNotTickedStopTheSignIn() {
        val settings = open<AuSettingsActivity>(AuSettingsActivity.newIntent(app))
        next(settings) // its tutorial, shown the first time
        settings.tap(settings.getString(R.string.au_settings_item_terms_of_use))
        // The terms-of-use screen is started asynchronously, so the test waits until an intent is
        // queued before next takes it off the queue.
        TestServer.waitUntil { shadowOf(settings).peekNextStartedActivity() != null }
        assertEquals(FullScreenTextActivity::class.java.name, next(settings).component!!.className)
        settings.tap(settings.getString(R.string.au_settings_item_sign_in))
        // Sign-in goes through a selection screen, and choosing the au button brings up a
        // confirmation before the terms screen opens.
        val select = open<Activity>(next(settings))
        select.tap(select.getString(R.string.sign_in_select_button_au))
        pressDialog() // the merge confirmation
        val terms = open<Activity>(next(select))
        // The enabled done button marks the terms screen as ready, so the sign-in tap below lands
        // on a loaded screen.
        TestServer.waitUntil { terms.findViewById<View>(R.id.doneButton).isEnabled }
        // With the terms box left unticked, sign-in must show a non-empty warning and, once that
        // warning is dismissed, start no screen.
        terms.findViewById<View>(R.id.auIdSignInButton).performClick()
        assertTrue(dialogText(), dialogText().isNotEmpty())
        pressDialog()
        assertNull(shadowOf(terms).peekNextStartedActivity())

        // agreeAndLogIn is given the terms screen, the button to press and a login id, and returns
        // the screen whose finishing marks the end of the login.
        val auth = backend.agreeAndLogIn(terms, R.id.auIdSignInButton, "au-user")
        TestServer.waitUntil { auth.isFinishing }
        assertTrue(SettingData.sharedInstance().hasAuAuth())
        // myTOKYOGAS can't be linked beside au ID
        val tokyoGas = open<MyTokyoGasSettingsActivity>(MyTokyoGasSettingsActivity.newIntent(app))
        tokyoGas.tap(tokyoGas.getString(R.string.item_mytokyogas_menu_link))
        pressDialog()
        // Linking while au auth is held brings up a refusal dialog, and dismissing it finishes the
        // screen.
        assertTrue(tokyoGas.isFinishing)
        // Drains every intent queued on the application, so the unlink step starts from an empty
        // queue.
        while (shadowOf(app).nextStartedActivity != null) continue

        // Unlink needs a confirmation and then the server's OK message, and only after both does
        // SettingData report no au auth.
        settings.tap(settings.getString(R.string.au_settings_item_unlink))
        val unlink = open<Activity>(next(settings))
        pressDialog()
        awaitAndPressOk()
        assertTrue(unlink.isFinishing)
        assertFalse(SettingData.sharedInstance().hasAuAuth())
    }

    @Test
    fun myTokyoGasLinkAndAnUntickedBoxOpensNothing() {
        val settings = open<MyTokyoGasSettingsActivity>(MyTokyoGasSettingsActivity.newIntent(app))
        next(settings) // its tutorial, shown the first time
        settings.tap(settings.getString(R.string.item_mytokyogas_menu_link))
        val terms = open<Activity>(next(settings))
        terms.findViewById<View>(R.id.doneButton).performClick() // not ticked: nothing opens
        assertNull(shadowOf(terms).peekNextStartedActivity())
        val auth = backend.agreeAndLogIn(terms, R.id.doneButton, "tg-user")
        awaitAndPressOk() // the server's message
        assertTrue(auth.isFinishing)
        assertTrue(SettingData.sharedInstance().hasMyTokyoGasAuth())

        // the update of its products goes through the same page (outside the stand-in's maintenance hours, whatever the clock says)
        System.setProperty("backend.mtgMaintenance", "0-0")
        // The product fetch opens a web page. The test posts the login form straight to the
        // backend and then hands the URL that the POST ends on to the page's WebViewClient, as if
        // the WebView had gone there.
        settings.tap(settings.getString(R.string.item_mytokyogas_menu_fetch_product))
        val web = open<Activity>(next(settings))
        val page = web.findViewById<WebView>(R.id.webContentView)
        // The pair's first element is used as the URL the form submission ends on.
        val end = backend.http("POST", shadowOf(page).lastLoadedUrl, mapOf("login_id" to "tg-user", "password" to "pw")).first
        // A true result means the client took over that end URL instead of loading it, and this is
        // what starts the update screen taken from the queue next.
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, end))
        val update = open<Activity>(next(web))
        awaitOkDialog()
        // The text is compared exactly, so a change in the message wording, or in the number of
        // products the backend returns for tg-user, fails here.
        assertEquals("myTOKYOGASの製品を2件登録しました", dialogText())
        pressDialog()
        assertTrue(update.isFinishing)
        sync() // the login's products are now the account's owned products
        assertTrue(OwnershipDataSet.dataSet().owned(1007) && OwnershipDataSet.dataSet().owned(1008))
    }

    @Test
    fun myTokyoGasSignInFromItsSettingsThenItsTermsAndUnlinkAfterACancel() {
        val settings = open<MyTokyoGasSettingsActivity>(MyTokyoGasSettingsActivity.newIntent(app))
        while (shadowOf(app).nextStartedActivity != null) continue // its tutorial, if not yet seen
        // The sign-in row must be visible while no account is signed in; if the row is absent,
        // find returns null and the !! throws.
        assertEquals(View.VISIBLE, settings.window.decorView.find(settings.getString(R.string.item_mytokyogas_menu_sign_in))!!.visibility)
        settings.tap(settings.getString(R.string.item_mytokyogas_menu_sign_in))
        val select = open<Activity>(next(settings))
        select.tap(select.getString(R.string.sign_in_select_button_mytokyogas))
        pressDialog() // the merge confirmation
        val auth = backend.agreeAndLogIn(open(next(select)), R.id.doneButton, "tg-sign")
        TestServer.waitUntil { auth.isFinishing }
        // After a sign-in started from this screen, the finished auth screen goes on to
        // TopActivity.
        assertEquals(TopActivity::class.java.name, next(auth).component!!.className)
        assertTrue(SettingData.sharedInstance().isSignedIn() && SettingData.sharedInstance().hasMyTokyoGasAuth())

        // A fresh settings screen is opened so that its menu is built in the now-linked state.
        val linked = open<MyTokyoGasSettingsActivity>(MyTokyoGasSettingsActivity.newIntent(app))
        linked.tap(linked.getString(R.string.item_mytokyogas_menu_terms_of_use))
        TestServer.waitUntil { shadowOf(linked).peekNextStartedActivity() != null }
        assertEquals(FullScreenTextActivity::class.java.name, next(linked).component!!.className)

        linked.tap(linked.getString(R.string.item_mytokyogas_menu_unlink))
        val cancelled = open<Activity>(next(linked))
        // Cancelling the unlink confirmation must still finish that screen while keeping the auth.
        pressDialog(R.id.cancelButton)
        assertTrue(cancelled.isFinishing)
        assertTrue(SettingData.sharedInstance().hasMyTokyoGasAuth())
        linked.tap(linked.getString(R.string.item_mytokyogas_menu_unlink))
        val unlink = open<Activity>(next(linked))
        pressDialog()
        awaitAndPressOk() // the server's message
        assertTrue(unlink.isFinishing)
        assertFalse(SettingData.sharedInstance().hasMyTokyoGasAuth())
    }

    @Test
    fun anExternalServiceLinksByItsCodeAfterItsTermsAndAWrongCodeIsRefused() {
        // The code the backend accepts is read from its links API, at alert.extra.code.
        val code = JSONObject(backend.http("GET", "api/linkage/links").second).getJSONObject("alert").getJSONObject("extra").getString("code")
        val list = open<TorisetsuLinkageListActivity>(TorisetsuLinkageListActivity.newIntent(app))
        list.tap(list.getString(R.string.torisetsu_linkage_list_input_button_name))
        val link = open<TorisetsuLinkageLinkActivity>(next(list))
        // The backend refuses this code, and the refusal dialog must contain the code's label,
        // checked as a substring.
        link.findViewById<EditText>(R.id.torisetsuLinkageEditText).setText("000000x")
        link.findViewById<View>(R.id.sendButton).performClick()
        awaitOkDialog()
        assertTrue(dialogText(), dialogText().contains("連携コード"))
        pressDialog()

        link.findViewById<EditText>(R.id.torisetsuLinkageEditText).setText(code)
        link.findViewById<View>(R.id.sendButton).performClick()
        TestServer.waitUntil { shadowOf(link).peekNextStartedActivity() != null }
        // The popped intent is kept because receiveResult below needs the same request to match
        // the result to it.
        val termsIntent = shadowOf(link).nextStartedActivity
        val terms = open<GenericTermsOfUseActivity>(termsIntent)
        TestServer.waitUntil { shadowOf(terms.findViewById<android.webkit.WebView>(R.id.bodyHtmlView)).lastLoadData != null } // the terms have loaded
        // acceptFrame ticks the terms, and doneButton then accepts them and finishes the screen
        // with a result.
        terms.findViewById<View>(R.id.acceptFrame).performClick()
        terms.findViewById<View>(R.id.doneButton).performClick()
        TestServer.waitUntil { terms.isFinishing }
        // Results are not passed between activities built by Robolectric, so the terms screen's
        // result code and data are handed to the link screen by hand; without this, the link is
        // never sent.
        shadowOf(link).receiveResult(termsIntent, shadowOf(terms).resultCode, shadowOf(terms).resultIntent)
        awaitAndPressOk()
        assertEquals(TopActivity::class.java.name, shadowOf(link).nextStartedActivity.component!!.className)
        // The backend's links listing must now contain the linked-status text, and the test's last
        // line checks that this text is gone after unlink.
        assertTrue(backend.http("GET", "api/linkage/links").second.contains("連携済み"))

        val linked = open<TorisetsuLinkageListActivity>(TorisetsuLinkageListActivity.newIntent(app))
        // The linked service's row is found by the name it shows.
        linked.tap("ヒカリ工業 会員サービス")
        // the row's menu, not the link's OK dialog still closing
        TestServer.waitUntil { (topDialog()?.findViewById<android.widget.ListView>(R.id.captionListView)?.adapter?.count ?: 0) >= 2 }
        val items = topDialog()!!.findViewById<android.widget.ListView>(R.id.captionListView)
        items.performItemClick(items.adapter.getView(1, null, items), 1, 1) // its last item: unlink
        pressDialog()
        awaitAndPressOk()
        assertFalse(backend.http("GET", "api/linkage/links").second.contains("連携済み"))
    }
}
