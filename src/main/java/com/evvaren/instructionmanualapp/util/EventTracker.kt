/*
 * Defines every analytics event the app reports, and sends each one to up to four sinks. Each
 * nested Event subclass fixes its data when it is constructed: a tracker category, action and
 * optional label, plus an optional Firebase event with a parameter bundle, an AccessLog record and
 * a ReactionLog record. Calling send() then hands that data to the application's default tracker,
 * FirebaseAnalytics, AccessLogger and ReactionDataSet. The two private record hierarchies turn
 * product, ownership, article and content ids into the argument shapes those two data-set calls
 * expect. ScreenView and the two activity base classes separately send screen-view hits named
 * after a string or the activity class.
 */
package com.evvaren.instructionmanualapp.util

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.analytics.HitBuilders
import com.google.firebase.analytics.FirebaseAnalytics
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.TorisetsuApplication
import com.evvaren.instructionmanualapp.dataset.AccessLogger
import com.evvaren.instructionmanualapp.dataset.ReactionDataSet

/**
 * Holds no mutable state of its own. Every piece of event data lives in the Event or ScreenView
 * instance being sent, and the sinks are fetched from the application or data-set singletons on
 * each send.
 */
object EventTracker {
    /**
     * The value string becomes the tracker label in the terms-of-use events below.
     * LaunchAgreeTermsOfUse also compares against TORISETSU to decide whether a Firebase event
     * goes out.
     */
    enum class TermsOfUseType(val value: String) {
        TORISETSU("torisetsu"),
        MYTOKYOGAS("mytokyogas"),
        AUID("auid"),
    }

    /**
     * Each value string is sent as the tracker hit category. The enum is private, so callers
     * outside this object can choose a category only by picking an Event subclass. It is separate
     * from ReactionLog.Category, which is a different nested enum with the same simple name.
     */
    private enum class Category(val value: String) {
        LAUNCH("Launch"),
        TOP("Top"),
        SETTINGS("Settings"),
        ACCOUNTS("Accounts"),
        CURATIONS("Curations"),
        ADS("Ads"),
        NEWS("News"),
        PRODUCTS("Products"),
        OWNERSHIPS("Ownerships"),
        CONTENTS("Contents"),
        WEB_VIEW("WebView"),
        LINKAGE_SETTINGS("LinkageSettings"),
        MYTOKYOGAS_SETTINGS("MyTokyoGasSettings"),
        AUID_SETTINGS("AUIDSettings"),
        NOTIFICATION_SETTINGS("NotificationSettings"),
        TERMS_OF_USE("TermsOfUse"),
    }

    /**
     * The constructor is private, so only the two nested subclasses can create screen views. Both
     * prefix their argument with "MultiTabFragment/". For example, a location of "home" yields the
     * screen name "MultiTabFragment/home", and a tab argument builds the same prefix the same way.
     */
    abstract class ScreenView private constructor(val name: String) {
        class MultiTabFragmentScreen(location: String): ScreenView("MultiTabFragment/$location")
        class MultiTabFragmentChildScreen(tab: String): ScreenView("MultiTabFragment/$tab")

        /**
         * The name is set on the shared tracker before the hit is built, because the
         * ScreenViewBuilder hit carries no screen name of its own. The hit therefore takes
         * whatever name the tracker holds at send time.
         */
        fun send() {
            val tracker= TorisetsuApplication.getInstance().getDefaultTracker()
            tracker.setScreenName(name)
            tracker.send(HitBuilders.ScreenViewBuilder().build())
        }
    }

    /**
     * Bundles the arguments for ReactionDataSet.changeContent. Each subclass fixes the referer and
     * action for one kind of user reaction. A productId of -1 marks reactions that have no
     * product, and url and category stay null unless a subclass passes them.
     */
    private sealed class ReactionLog(
        val referer: Referer,
        val action: Action,
        val productId: Long,
        val url: String? = null,
        val category: Category? = null,
    ) {
        /**
         * The value string is passed to changeContent as the action. LIKE is also checked by
         * Event.send, which makes an extra like() call for it.
         */
        enum class Action(val value: String) {
            LIKE("like"),
            UNLIKE("unlike"),
            BOUGHT("bought"),
            VISIT("visit"),
            SHOW("show"),
            READ_MORE("read_more"),
            SEARCH("search"),
        }

        /**
         * Both fields are strings because changeContent takes them as strings, so numeric ids are
         * converted with toString in each subclass.
         */
        sealed class Referer(val type: String, val id: String) {

            /**
             * Picks the ownership when one is known and falls back to the product. For example,
             * productId 5 with ownershipId 9 gives type "ownership" and id "9". productId 5 with a
             * null ownershipId gives type "product" and id "5".
             */
            class PO(productId: Long, ownershipId: Long?): Referer(
                if(ownershipId != null) "ownership" else "product",
                if(ownershipId != null) ownershipId.toString() else productId.toString(),
            )

            class Product(productId: Long): Referer("product", productId.toString())

            class Ownership(ownershipId: Long): Referer("ownership", ownershipId.toString())

            class Curation(articleId: Long): Referer("curation", articleId.toString())

            class Content(contentId: Long): Referer("content", contentId.toString())

            /**
             * The type string sent for notifications is "news", not the class name.
             */
            class Notification(notificationId: Long): Referer("news", notificationId.toString())

            class AdItem(adItemId: Int): Referer("aditem", adItemId.toString())

            class Tab(tabName: String): Referer("tab", tabName)

            /**
             * A single shared object that carries no referer type or id. Only ShowTab uses it.
             */
            object None: Referer("", "")
        }

        /**
         * Inside ReactionLog, an unqualified Category resolves to this nested enum, not to the
         * outer tracker Category. The value string is the last changeContent argument, and it is
         * null for subclasses that pass no category.
         */
        enum class Category(val value: String) {
            CONTENT("content"),
            KAKAKU_COM_REVIEW("kakaku_com_review"),
        }

        /**
         * The referer is always the product itself. Because the action is LIKE, Event.send also
         * calls ReactionDataSet.like with this productId after changeContent.
         */
        class Like(
            productId: Long,
        ): ReactionLog(Referer.Product(productId), Action.LIKE, productId)

        /**
         * Needs a non-null ownershipId. The Product bought events below build this record only
         * after checking that ownershipId is not null, and otherwise send no reaction at all.
         */
        class Bought(
            productId: Long,
            ownershipId: Long,
        ): ReactionLog(Referer.Ownership(ownershipId), Action.BOUGHT, productId)

        /**
         * The referer follows the PO rule, so the same visit is keyed by ownership or by product
         * depending on whether an ownership exists. The url may be null, as in the product click
         * events, which pass null.
         */
        class VisitProduct(
            productId: Long,
            ownershipId: Long?,
            url: String?,
        ): ReactionLog(Referer.PO(productId, ownershipId), Action.VISIT, productId, url)

        /**
         * Builds the same referer and url as VisitProduct and adds the CONTENT category. This lets
         * changeContent tell content visits apart from plain product visits.
         */
        class VisitContent(
            productId: Long,
            ownershipId: Long?,
            url: String?,
        ): ReactionLog(Referer.PO(productId, ownershipId), Action.VISIT, productId, url, Category.CONTENT)

        /**
         * Builds the same referer as VisitContent but with the second category, and it requires a
         * non-null url. Both Event classes that construct it also use that url as their tracker
         * label.
         */
        class VisitKakaku(
            productId: Long,
            ownershipId: Long?,
            url: String,
        ): ReactionLog(Referer.PO(productId, ownershipId), Action.VISIT, productId, url, Category.KAKAKU_COM_REVIEW)

        /**
         * The referer is the article, and productId is passed through as given.
         * CurationsClickArticle passes -1 because no product is involved, while
         * ProductsClickProductOnArticle passes the real product id.
         */
        class VisitArticle(
            productId: Long,
            articleId: Long,
            url: String?,
        ): ReactionLog(Referer.Curation(articleId), Action.VISIT, productId, url)

        /**
         * productId is fixed at -1 because a notification is not tied to a product.
         */
        class VisitNotification(
            notificationId: Long,
            url: String?,
        ): ReactionLog(Referer.Notification(notificationId), Action.VISIT, -1, url)

        class VisitAdItem(
            adItemId: Int,
            url: String,
        ): ReactionLog(Referer.AdItem(adItemId), Action.VISIT, -1, url)

        /**
         * The tab name doubles as the referer id, so changeContent receives type "tab" with the
         * name as its id.
         */
        class VisitTab(
            tabName: String,
            url: String?,
        ): ReactionLog(Referer.Tab(tabName), Action.VISIT, -1, url)

        /**
         * Sent by ProductsOpenDetails. The action is SHOW, so no extra like() call happens.
         */
        class Show(
            productId: Long,
        ): ReactionLog(Referer.Product(productId), Action.SHOW, productId)

        /**
         * The tab name is put into the url slot, not the referer, and it may be null. The referer
         * is the shared None object, and productId is -1.
         */
        class ShowTab(
            tabName: String?,
        ): ReactionLog(Referer.None, Action.SHOW, -1, tabName)

        /**
         * Carries no url, only the PO referer, the READ_MORE action and the review category.
         */
        class ReadMoreKakaku(
            productId: Long,
            ownershipId: Long?,
        ): ReactionLog(Referer.PO(productId, ownershipId), Action.READ_MORE, productId, null, Category.KAKAKU_COM_REVIEW)

        class Search(
            contentId: Long,
            productId: Long,
            url: String,
        ): ReactionLog(Referer.Content(contentId), Action.SEARCH, productId, url)
    }

    /**
     * Bundles the arguments for AccessLogger.logWithTarget. Each subclass fixes the action and
     * derives a Target from its ids. productId is 0 when OwnershipAccess is given no product.
     */
    private sealed class AccessLog(
        val productId: Long,
        val action: Action,
        val target: Target,
    ) {
        /**
         * Each value string is sent as the access-log action. SEARCH_FOUND sends "found", not
         * "search_found".
         */
        enum class Action(val value: String) {
            ACCESS("access"),
            VIEW("view"),
            LIKE("like"),
            BOUGHT("bought"),
            UNLIKE("unlike"),
            DELETE("delete"),
            SEARCH("search"),
            SEARCH_NEXT("search_next"),
            SEARCH_PREV("search_prev"),
            SEARCH_FOUND("found"),
            SCROLL_TO("scroll_to"),
        }

        /**
         * subId defaults to 0 and string defaults to empty, so each subclass fills in only the
         * fields its target uses. All four fields are passed to logWithTarget every time.
         */
        sealed class Target(
            val type: String,
            val id: Long,
            val subId: Long = 0L,
            val string: String = "",
        ) {

            class Product(productId: Long): Target("product", productId)

            class Ownership(ownershipId: Long): Target("ownership", ownershipId)

            class Curation(articleId: Long): Target("curation", articleId)

            /**
             * pageNumber travels in the subId slot. The string slot carries either the content
             * category (from ContentAccess) or the search text (from the PDF search records).
             */
            class Content(contentId: Long, pageNumber: Long = 0, string: String = ""): Target(
                "content", contentId, pageNumber, string
            )

            /**
             * The group id is text, so it goes into the string slot while the numeric id and subId
             * stay 0.
             */
            class ContentGroup(groupId: String): Target("content_group", 0L, 0L, groupId)

            /**
             * The type string comes from the caller's extra content type rather than a fixed
             * literal, and the string slot keeps its default.
             */
            class Other(type: String, id: Long, subId: Long = 0L): Target(type, id, subId)
        }

        /**
         * The single id is used both as the access-log productId and as the product target id.
         */
        class ProductAccess(contentId: Long): AccessLog(
            contentId, Action.ACCESS, Target.Product(contentId)
        )

        /**
         * The target switches on whether an ownership exists. For example, (5, 9) logs productId 5
         * against ownership 9, and (5, null) logs productId 5 against product 5. ProductBought
         * below applies the same rule with the BOUGHT action.
         */
        class ProductLike(contentId: Long, ownershipId: Long?): AccessLog(
            contentId, Action.LIKE,
            if(ownershipId != null) Target.Ownership(ownershipId) else Target.Product(contentId),
        )

        class ProductBought(contentId: Long, ownershipId: Long?): AccessLog(
            contentId, Action.BOUGHT,
            if(ownershipId != null) Target.Ownership(ownershipId) else Target.Product(contentId),
        )

        /**
         * A null productId is logged as 0, so ownerships without a known product still produce a
         * record.
         */
        class OwnershipAccess(ownershipId: Long, productId: Long?): AccessLog(
            productId ?: 0L, Action.ACCESS, Target.Ownership(ownershipId)
        )

        class OwnershipDelete(ownershipId: Long, productId: Long): AccessLog(
            productId, Action.DELETE, Target.Ownership(ownershipId)
        )

        /**
         * An extra content type and id replace the content target only when both are non-null, and
         * the category is then dropped. For example, ("manual", 7) yields Target.Other("manual",
         * 7) with subId 0 and an empty string, while a null extra id yields
         * Target.Content(contentId) with the category in the string slot.
         */
        class ContentAccess(
            contentId: Long,
            productId: Long,
            extraContentType: String?,
            extraContentId: Long?,
            category: String,
        ): AccessLog(
            productId, Action.ACCESS,
            if(extraContentType != null && extraContentId != null)
                Target.Other(extraContentType, extraContentId)
            else
                Target.Content(contentId, string = category),
        )

        class CurationAccess(articleId: Long, productId: Long): AccessLog(
            productId, Action.ACCESS, Target.Curation(articleId)
        )

        class CurationLike(articleId: Long, productId: Long): AccessLog(
            productId, Action.LIKE, Target.Curation(articleId)
        )

        class CurationUnlike(articleId: Long, productId: Long): AccessLog(
            productId, Action.UNLIKE, Target.Curation(articleId)
        )

        /**
         * The page number reaches the subId slot in both branches. As in ContentAccess, both
         * extras must be non-null to replace the content target.
         */
        class PDFView(
            contentId: Long,
            productId: Long,
            pageNumber: Int,
            extraContentType: String?,
            extraContentId: Long?,
        ): AccessLog(
            productId, Action.VIEW,
            if(extraContentType != null && extraContentId != null)
                Target.Other(extraContentType, extraContentId, pageNumber.toLong())
            else
                Target.Content(contentId, pageNumber.toLong()),
        )

        /**
         * Search, next and previous log page 0 with the search text in the string slot. Only
         * PDFViewSearchFound below records a real page number.
         */
        class PDFViewSearch(contentId: Long, productId: Long, searchText: String): AccessLog(
            productId, Action.SEARCH, Target.Content(contentId, 0L, searchText)
        )
        class PDFViewSearchNext(contentId: Long, productId: Long, searchText: String): AccessLog(
            productId, Action.SEARCH_NEXT, Target.Content(contentId, 0L, searchText)
        )
        class PDFViewSearchPrev(contentId: Long, productId: Long, searchText: String): AccessLog(
            productId, Action.SEARCH_PREV, Target.Content(contentId, 0L, searchText)
        )
        class PDFViewSearchFound(contentId: Long,  productId: Long, pageNumber: Int, searchText: String): AccessLog(
            productId, Action.SEARCH_FOUND, Target.Content(contentId, pageNumber.toLong(), searchText)
        )
        /**
         * Logs the SCROLL_TO action against a content-group target, so the group id string reaches
         * logWithTarget as its last argument.
         */
        class ScrollToContentGroup(productId: Long, groupId: String): AccessLog(
            productId, Action.SCROLL_TO, Target.ContentGroup(groupId)
        )
    }

    /**
     * The constructor is private, so the only events are the subclasses nested here, and each sets
     * its data once when constructed. Any Firebase Bundle is built when the event is constructed
     * and is reused by every send of that instance.
     */
    abstract class Event private constructor(
        private val category: Category,
        private val action: String,
        private val label: String? = null,
        private val firebaseEvent: String? = null,
        private val firebaseParams: Bundle? = null,
        private val accessLog: AccessLog? = null,
        private val reactionLog: ReactionLog? = null,
    ) {
        /**
         * The category, action and label always go to the application tracker as an event hit.
         * Three more sinks follow in a fixed order: Firebase, then the access log, then the
         * reaction log. Each runs only if its field was set when the event was built. Every call
         * repeats all of them, so sending the same instance twice logs twice.
         */
        fun send() {
            // The label is null for events that pass none. The category and action strings are
            // always present.
            TorisetsuApplication.getInstance().getDefaultTracker().send(
                HitBuilders.EventBuilder().setCategory(category.value).setAction(action).setLabel(label).build()
            )
            // Runs only when a Firebase event name was given. firebaseParams may still be null, as
            // in LaunchBeginTutorial, which names an event but passes no bundle.
            firebaseEvent?.let {
                FirebaseAnalytics.getInstance(TorisetsuApplication.getInstance()).logEvent(
                    it,
                    firebaseParams
                )
            }
            // Maps the record onto logWithTarget positionally: target type, action value, target
            // id, subId (a page number or 0), productId, then the target string.
            accessLog?.let {
                AccessLogger.logWithTarget(
                    it.target.type,
                    it.action.value,
                    it.target.id,
                    it.target.subId,
                    it.productId,
                    it.target.string,
                )
            }
            reactionLog?.let {
                // The referer type and id come first, then the action, productId (possibly -1),
                // the url and the nested category value, each of which may be null.
                ReactionDataSet.reactionDataSet().changeContent(
                    it.referer.type,
                    it.referer.id,
                    it.action.value,
                    it.productId,
                    it.url,
                    it.category?.value,
                )

                // Only LIKE reactions make this second call. UNLIKE, BOUGHT and the other actions
                // reach ReactionDataSet only through changeContent.
                if(it.action == ReactionLog.Action.LIKE) {
                    ReactionDataSet.reactionDataSet().like(it.productId)
                }
            }
        }

        /**
         * The launch events send tracker hits in the LAUNCH category. Only the two marked below
         * also log a Firebase event.
         */
        class LaunchFirstLaunch: Event(Category.LAUNCH, "first_launch")

        class LaunchOpenCoachmarkTutorial: Event(
            Category.LAUNCH,
            "open_coachmark_tutorial",
        )
        /**
         * Logs the Firebase event "tutorial_begin" with no parameter bundle.
         */
        class LaunchBeginTutorial: Event(
            Category.LAUNCH,
            "begin_tutorial",
            firebaseEvent = "tutorial_begin",
        )
        class LaunchShowTutorial(label: String): Event(
            Category.LAUNCH,
            "open_tutorial",
            label,
        )
        class LaunchShowTermsOfUse(type: TermsOfUseType): Event(
            Category.LAUNCH,
            "open_terms_of_use",
            type.value,
        )
        /**
         * Only the TORISETSU type also logs the Firebase event "tutorial_complete". Every other
         * type sends just the tracker hit, with the type value as the label.
         */
        class LaunchAgreeTermsOfUse(type: TermsOfUseType, version: String): Event(
            Category.LAUNCH,
            "agree_terms_of_use",
            type.value,
            firebaseEvent = if(type == TermsOfUseType.TORISETSU) "tutorial_complete" else null,
        )

        /**
         * The tab name serves as both the tracker label and the VisitTab referer id, and the url
         * may be null.
         */
        class TopChangeTab(name: String, url: String?): Event(
            Category.TOP,
            "change_tab",
            name,
            reactionLog = ReactionLog.VisitTab(name, url),
        )

        /**
         * This event and the Settings events that follow send tracker hits only. A label is
         * attached only where a constructor passes a TermsOfUseType or a label string.
         */
        class SettingsOpen: Event(Category.SETTINGS, "open")
        class SettingsOpenTorisetsuTutorial: Event(Category.SETTINGS, "open_torisetsu_tutorial")
        class SettingsOpenHelp: Event(Category.SETTINGS, "open_help")
        class SettingsOpenOfficialSite: Event(Category.SETTINGS, "open_official_site")
        class SettingsOpenOfficialFacebook: Event(Category.SETTINGS, "open_official_facebook")
        class SettingsOpenOfficialTwitter: Event(Category.SETTINGS, "open_official_twitter")
        class SettingsOpenMyTokyoGasMenu: Event(Category.SETTINGS, "open_mytokyogas_menu")
        class SettingsOpenAuIdMenu: Event(Category.SETTINGS, "open_auid_menu")
        class SettingsOpenAppRating: Event(Category.SETTINGS, "open_app_rating")
        class SettingsOpenSupportedProducts: Event(Category.SETTINGS, "open_supported_products")
        class SettingsOpenInquiry: Event(Category.SETTINGS, "open_inquiry")
        class SettingsOpenEmailSignUp: Event(Category.SETTINGS, "open_signup")
        class SettingsOpenEmailSignIn: Event(Category.SETTINGS, "open_signin")
        class SettingsOpenSignInSelect: Event(Category.SETTINGS, "open_signin_select")
        class SettingsOpenAntiSpam: Event(Category.SETTINGS, "open_anti_spam")
        class SettingsDeleteAccountConfirmation: Event(
            Category.SETTINGS,
            "delete_account_confirmation",
        )
        class SettingsOpenTermsOfUse(type: TermsOfUseType): Event(
            Category.SETTINGS,
            "open_terms_of_use",
            type.value,
        )
        class SettingsShowTutorial(label: String): Event(
            Category.SETTINGS,
            "open_tutorial",
            label,
        )
        class SettingsShowTermsOfUse(type: TermsOfUseType): Event(
            Category.SETTINGS,
            "open_terms_of_use",
            type.value,
        )
        class SettingsAgreeTermsOfUse(type: TermsOfUseType, version: String): Event(
            Category.SETTINGS,
            "agree_terms_of_use",
            type.value,
        )
        class SettingsOpenProfile: Event(Category.SETTINGS, "open_profile")
        class SettingsOpenSignOut: Event(Category.SETTINGS, "open_signout")
        class SettingsOpenChangeEmail: Event(Category.SETTINGS, "open_change_email")
        class SettingsOpenChangePassword: Event(Category.SETTINGS, "open_change_password")
        class SettingsOpenResetPassword: Event(Category.SETTINGS, "open_reset_password")
        class SettingsOpenSetPassword: Event(Category.SETTINGS, "open_set_password")
        class SettingsDeleteCacheConfirmation: Event(
            Category.SETTINGS,
            "delete_cache_confirmation",
        )
        class SettingsDeleteCache: Event(Category.SETTINGS, "delete_cache")
        class SettingsDeleteAllPdfCacheConfirmation: Event(
            Category.SETTINGS,
            "delete_all_pdf_cache_confirmation",
        )
        class SettingsDeleteAllPdfCache: Event(Category.SETTINGS, "delete_all_pdf_cache")
        class SettingsDeleteAllImageCacheConfirmation: Event(
            Category.SETTINGS,
            "delete_all_image_cache_confirmation",
        )
        class SettingsDeleteAllImageCache: Event(Category.SETTINGS, "delete_all_image_cache")

        /**
         * Takes the type as a raw String rather than a TermsOfUseType and uses it directly as the
         * label.
         */
        class AccountsAgreeTermsOfUse(type: String, version: String): Event(Category.ACCOUNTS, "agree_terms_of_use", type)
        class AccountsStartSignUp(method: String): Event(Category.ACCOUNTS, "start_sign_up")
        class AccountsRequestSignUp: Event(Category.ACCOUNTS, "request_sign_up")
        class AccountsStartSignIn(method: String): Event(Category.ACCOUNTS, "start_sign_in")
        /**
         * The method string reaches Firebase only, under the "method" key of the "login" event.
         * The tracker hit has no label.
         */
        class AccountsSignIn(method: String): Event(
            Category.ACCOUNTS,
            "sign_in",
            firebaseEvent = "login",
            firebaseParams = Bundle().apply { putString("method", method) },
        )
        class AccountsStartLink(method: String): Event(Category.ACCOUNTS, "start_link")
        class AccountsLink(method: String): Event(Category.ACCOUNTS, "link")
        class AccountsStartUnlink(method: String): Event(Category.ACCOUNTS, "start_unlink")
        class AccountsUnlink(method: String): Event(Category.ACCOUNTS, "unlink")
        class AccountsSignOut: Event(Category.ACCOUNTS, "sign_out")
        class AccountsChangeProfile: Event(Category.ACCOUNTS, "change_profile")
        class AccountsRequestChangeEmail: Event(Category.ACCOUNTS, "request_change_email")
        class AccountsChangePassword: Event(Category.ACCOUNTS, "change_password")
        class AccountsRequestResetPassword: Event(Category.ACCOUNTS, "request_reset_password")
        class AccountsRequestSetPassword: Event(Category.ACCOUNTS, "request_set_password")
        class AccountsDeleteAccount: Event(Category.ACCOUNTS, "delete_account")

        /**
         * The label is "articles/" plus the tab name, and a null tab name is rendered as
         * "articles/null". ShowTab receives the same nullable name in its url slot.
         */
        class CurationsShowList(tabName: String?): Event(
            Category.CURATIONS,
            "show_tab",
            "articles/$tabName",
            reactionLog = ReactionLog.ShowTab(tabName),
        )
        /**
         * Logs a Firebase select_content event typed "article" with the article id as its item id.
         * The reaction is keyed by the article with productId -1.
         */
        class CurationsClickArticle(articleId: Long, url: String?): Event(
            Category.CURATIONS,
            "click",
            articleId.toString(),
            firebaseEvent = FirebaseAnalytics.Event.SELECT_CONTENT,
            firebaseParams = Bundle().apply {
                putString(FirebaseAnalytics.Param.CONTENT_TYPE, "article")
                putString(FirebaseAnalytics.Param.ITEM_ID, articleId.toString())
            },
            reactionLog = ReactionLog.VisitArticle(-1, articleId, url),
        )
        /**
         * The article id appears only in the tracker label. The reaction is a product visit, keyed
         * by ownership when one is given.
         */
        class CurationsClickArticleOnProduct(articleId: Long, url: String?, productId: Long, ownershipId: Long?): Event(
            Category.CURATIONS,
            "click_on_product",
            articleId.toString(),
            reactionLog = ReactionLog.VisitProduct(productId, ownershipId, url),
        )
        /**
         * Sends the curation access record only. No ReactionLog is built, so ReactionDataSet.like
         * is not called for article likes.
         */
        class CurationsLikeArticle(articleId: Long, productId: Long): Event(
            Category.CURATIONS,
            "like",
            articleId.toString(),
            accessLog = AccessLog.CurationLike(articleId, productId),
        )
        /**
         * The CurationUnlike access record is sent with this confirmation event. The unlike event
         * that follows sends only a tracker hit.
         */
        class CurationsConfirmUnlikeArticle(articleId: Long, productId: Long): Event(
            Category.CURATIONS,
            "unlike_confirmation",
            articleId.toString(),
            accessLog = AccessLog.CurationUnlike(articleId, productId),
        )
        class CurationsUnlikeArticle(articleId: Long, productId: Long): Event(
            Category.CURATIONS,
            "unlike",
            articleId.toString(),
        )
        class CurationsReloadList: Event(Category.CURATIONS, "reload_list")

        /**
         * The label has the form "banner/<id>", for example "banner/7". Views send a tracker hit
         * only.
         */
        class AdsBannerView(id: Int): Event(Category.ADS, "view", "banner/$id")
        /**
         * A click adds an ad-item reaction with productId -1 and the non-null target url.
         */
        class AdsBannerClick(id: Int, url: String): Event(
            Category.ADS,
            "click",
            "banner/$id",
            reactionLog = ReactionLog.VisitAdItem(id, url),
        )

        /**
         * Uses the NEWS category with labels of the form "notifications/<tab>". A null tab name
         * becomes "notifications/null".
         */
        class NotificationsShowList(tabName: String?): Event(
            Category.NEWS,
            "show_tab",
            "notifications/$tabName",
            reactionLog = ReactionLog.ShowTab(tabName),
        )
        /**
         * The notification id is both the label and the referer id, and the reaction's productId
         * is -1.
         */
        class NotificationsClick(notificationId: Long, url: String?): Event(
            Category.NEWS,
            "click",
            notificationId.toString(),
            reactionLog = ReactionLog.VisitNotification(notificationId, url),
        )

        /**
         * Reaches all four sinks: a tracker click, a Firebase select_content of type "product", a
         * product access record, and a product visit reaction with no ownership and no url.
         */
        class ProductsClickProduct(productId: Long): Event(
            Category.PRODUCTS,
            "click",
            productId.toString(),
            firebaseEvent = FirebaseAnalytics.Event.SELECT_CONTENT,
            firebaseParams = Bundle().apply {
                putString(FirebaseAnalytics.Param.CONTENT_TYPE, "product")
                putString(FirebaseAnalytics.Param.ITEM_ID, productId.toString())
            },
            accessLog = AccessLog.ProductAccess(productId),
            reactionLog = ReactionLog.VisitProduct(productId, null, null),
        )
        /**
         * The Firebase data matches a plain product click. The access record targets the ownership
         * with this productId, and the reaction referer becomes the ownership through the PO rule.
         */
        class ProductsClickProductOnOwnership(productId: Long, ownershipId: Long): Event(
            Category.PRODUCTS,
            "click_on_ownership",
            productId.toString(),
            firebaseEvent = FirebaseAnalytics.Event.SELECT_CONTENT,
            firebaseParams = Bundle().apply {
                putString(FirebaseAnalytics.Param.CONTENT_TYPE, "product")
                putString(FirebaseAnalytics.Param.ITEM_ID, productId.toString())
            },
            accessLog = AccessLog.OwnershipAccess(ownershipId, productId),
            reactionLog = ReactionLog.VisitProduct(productId, ownershipId, null),
        )
        /**
         * The access record targets the article, with productId attached. The reaction is an
         * article visit that carries the real productId rather than -1.
         */
        class ProductsClickProductOnArticle(productId: Long, articleId: Long): Event(
            Category.PRODUCTS,
            "click_on_article",
            productId.toString(),
            firebaseEvent = FirebaseAnalytics.Event.SELECT_CONTENT,
            firebaseParams = Bundle().apply {
                putString(FirebaseAnalytics.Param.CONTENT_TYPE, "product")
                putString(FirebaseAnalytics.Param.ITEM_ID, productId.toString())
            },
            accessLog = AccessLog.CurationAccess(articleId, productId),
            reactionLog = ReactionLog.VisitArticle(productId, articleId, null),
        )
        /**
         * Sends the SHOW reaction keyed by the product, which does not trigger
         * ReactionDataSet.like.
         */
        class ProductsOpenDetails(productId: Long): Event(
            Category.PRODUCTS,
            "open",
            productId.toString(),
            reactionLog = ReactionLog.Show(productId),
        )
        /**
         * The access record is always sent. The Like reaction, and with it the like() call, is
         * sent only when ownershipId is non-null. For example, (5, null) logs only a
         * product-targeted access record, while (5, 9) also sends a product-keyed LIKE reaction.
         * The three wish events after this one follow the same rule.
         */
        class ProductsWishProductTop(productId: Long, ownershipId: Long?): Event(
            Category.PRODUCTS,
            "wish_product_top",
            productId.toString(),
            accessLog = AccessLog.ProductLike(productId, ownershipId),
            reactionLog = if(ownershipId != null) ReactionLog.Like(productId) else null,
        )
        class ProductsWishProductBottom(productId: Long, ownershipId: Long?): Event(
            Category.PRODUCTS,
            "wish_product_bottom",
            productId.toString(),
            accessLog = AccessLog.ProductLike(productId, ownershipId),
            reactionLog = if(ownershipId != null) ReactionLog.Like(productId) else null,
        )
        class ProductsWishProductCurationArticle(productId: Long, ownershipId: Long?): Event(
            Category.PRODUCTS,
            "wish_product_curation",
            productId.toString(),
            accessLog = AccessLog.ProductLike(productId, ownershipId),
            reactionLog = if(ownershipId != null) ReactionLog.Like(productId) else null,
        )
        class ProductsWishProductMenu(productId: Long, ownershipId: Long?): Event(
            Category.PRODUCTS,
            "wish_product_top",
            productId.toString(),
            accessLog = AccessLog.ProductLike(productId, ownershipId),
            reactionLog = if(ownershipId != null) ReactionLog.Like(productId) else null,
        )
        /**
         * The reaction is a Bought record keyed by the ownership, built only when ownershipId is
         * non-null. The access record follows the ProductBought target rule either way. The two
         * bought events after this one behave the same.
         */
        class ProductsBoughtProductTop(productId: Long, ownershipId: Long?): Event(
            Category.PRODUCTS,
            "bought_product",
            productId.toString(),
            accessLog = AccessLog.ProductBought(productId, ownershipId),
            reactionLog = if(ownershipId != null) ReactionLog.Bought(productId, ownershipId) else null,
        )
        class ProductsBoughtProductCurationArticle(productId: Long, ownershipId: Long?): Event(
            Category.PRODUCTS,
            "bought_product_curation",
            productId.toString(),
            accessLog = AccessLog.ProductBought(productId, ownershipId),
            reactionLog = if(ownershipId != null) ReactionLog.Bought(productId, ownershipId) else null,
        )
        class ProductsBoughtProductMenu(productId: Long, ownershipId: Long?): Event(
            Category.PRODUCTS,
            "bought_product",
            productId.toString(),
            accessLog = AccessLog.ProductBought(productId, ownershipId),
            reactionLog = if(ownershipId != null) ReactionLog.Bought(productId, ownershipId) else null,
        )
        /**
         * The search-flow product events send tracker hits only, with the product id as the label.
         */
        class ProductsSearchAndShowProduct(productId: Long): Event(
            Category.PRODUCTS,
            "show_product",
            productId.toString(),
        )
        class ProductsSearchAndRegisterProduct(productId: Long): Event(
            Category.PRODUCTS,
            "search_product",
            productId.toString(),
        )
        class ProductsSearchAndAddProductToWishlist(productId: Long): Event(
            Category.PRODUCTS,
            "search_product_wished",
            productId.toString(),
        )
        /**
         * The free-text keyword is sent unchanged as the tracker label.
         */
        class ProductsRequestOwnership(keyword: String): Event(
            Category.PRODUCTS,
            "request_ownership",
            keyword,
        )
        class ProductsRequestWished(keyword: String): Event(
            Category.PRODUCTS,
            "request_wished",
            keyword,
        )

        /**
         * Follows the same label and reaction pattern as the other list events, with the prefix
         * "ownerships/".
         */
        class OwnershipsShowList(tabName: String?): Event(
            Category.OWNERSHIPS,
            "show_tab",
            "ownerships/$tabName",
            reactionLog = ReactionLog.ShowTab(tabName),
        )
        /**
         * productId is nullable, so its label may read "null". The access record then logs
         * productId 0 against the ownership.
         */
        class OwnershipsOpenCandidate(ownershipId: Long, productId: Long?): Event(
            Category.OWNERSHIPS,
            "open_candidate",
            productId.toString(),
            accessLog = AccessLog.OwnershipAccess(ownershipId, productId),
        )
        class OwnershipsConfirmDeleteOwnership(productId: Long): Event(
            Category.OWNERSHIPS,
            "delete_ownership_confirmation",
            productId.toString(),
        )
        /**
         * Without an ownershipId, only the tracker hit is sent. With one, an ownership delete
         * record is also logged with the product id.
         */
        class OwnershipsDeleteOwnership(ownershipId: Long?, productId: Long): Event(
            Category.OWNERSHIPS,
            "delete_ownership",
            productId.toString(),
            accessLog = if(ownershipId != null) AccessLog.OwnershipDelete(ownershipId, productId) else null,
        )
        class OwnershipsOpenProfile: Event(Category.OWNERSHIPS, "open_profile")
        class OwnershipsSubmitProfile: Event(Category.OWNERSHIPS, "submit_profile")
        class OwnershipsSkipProfile: Event(Category.OWNERSHIPS, "skip_profile")
        /**
         * This event and the ownership-editing events down to OwnershipsRemoveNotes send tracker
         * hits only, labelled with the product id.
         */
        class OwnershipsSetNickname(productId: Long): Event(
            Category.OWNERSHIPS,
            "set_nickname",
            productId.toString(),
        )
        class OwnershipsRemoveNickname(productId: Long): Event(
            Category.OWNERSHIPS,
            "remove_nickname",
            productId.toString(),
        )
        class OwnershipsChangeStatus(productId: Long): Event(
            Category.OWNERSHIPS,
            "change_status",
            productId.toString(),
        )
        class OwnershipsSetPurchasedDate(productId: Long): Event(
            Category.OWNERSHIPS,
            "set_purchased_date",
            productId.toString(),
        )
        class OwnershipsRemovePurchasedDate(productId: Long): Event(
            Category.OWNERSHIPS,
            "remove_purchased_date",
            productId.toString(),
        )
        class OwnershipsSetPurchasedPrice(productId: Long): Event(
            Category.OWNERSHIPS,
            "set_purchased_price",
            productId.toString(),
        )
        class OwnershipsRemovePurchasedPrice(productId: Long): Event(
            Category.OWNERSHIPS,
            "remove_purchased_price",
            productId.toString(),
        )
        class OwnershipsSetWarrantyDate(productId: Long): Event(
            Category.OWNERSHIPS,
            "set_warranty_date",
            productId.toString(),
        )
        class OwnershipsRemoveWarrantyDate(productId: Long): Event(
            Category.OWNERSHIPS,
            "remove_warranty_date",
            productId.toString(),
        )
        class OwnershipsSetDiscardedDate(productId: Long): Event(
            Category.OWNERSHIPS,
            "set_discarded_date",
            productId.toString(),
        )
        class OwnershipsRemoveDiscardedDate(productId: Long): Event(
            Category.OWNERSHIPS,
            "remove_discarded_date",
            productId.toString(),
        )
        class OwnershipsChangeVariation(productId: Long): Event(
            Category.OWNERSHIPS,
            "change_variation",
            productId.toString(),
        )
        /**
         * The photo type becomes part of the action, not the label. For example, "front" yields
         * "set_front_photo", and the remove variant below yields "remove_front_photo".
         */
        class OwnershipsSetPhoto(productId: Long, photoType: String): Event(
            Category.OWNERSHIPS,
            "set_${photoType}_photo",
            productId.toString(),
        )
        class OwnershipsRemovePhoto(productId: Long, photoType: String): Event(
            Category.OWNERSHIPS,
            "remove_${photoType}_photo",
            productId.toString(),
        )
        class OwnershipsAddFavoritePage(productId: Long): Event(
            Category.OWNERSHIPS,
            "add_favorite_page",
            productId.toString(),
        )
        class OwnershipsRemoveFavoritePage(productId: Long): Event(
            Category.OWNERSHIPS,
            "remove_favorite_page",
            productId.toString(),
        )
        class OwnershipsChangeFavoritePage(productId: Long): Event(
            Category.OWNERSHIPS,
            "change_favorite_page",
            productId.toString(),
        )
        class OwnershipsSetNotes(productId: Long): Event(
            Category.OWNERSHIPS,
            "set_notes",
            productId.toString(),
        )
        class OwnershipsRemoveNotes(productId: Long): Event(
            Category.OWNERSHIPS,
            "remove_notes",
            productId.toString(),
        )

        /**
         * Reaches all four sinks. The category string reaches the access log only when the extra
         * content type or id is null. The reaction is a content visit keyed by ownership when one
         * is given, with the non-null url.
         */
        class ContentsOpenWebpage(
            contentId: Long,
            url: String,
            productId: Long,
            ownershipId: Long?,
            extraContentType: String?,
            extraContentId: Long?,
            category: String,
        ): Event(
            Category.CONTENTS,
            "open_webpage",
            contentId.toString(),
            firebaseEvent = FirebaseAnalytics.Event.SELECT_CONTENT,
            firebaseParams = Bundle().apply {
                putString(FirebaseAnalytics.Param.CONTENT_TYPE, "content")
                putString(FirebaseAnalytics.Param.ITEM_ID, contentId.toString())
            },
            accessLog = AccessLog.ContentAccess(
                contentId,
                productId,
                extraContentType,
                extraContentId,
                category,
            ),
            reactionLog = ReactionLog.VisitContent(productId, ownershipId, url),
        )
        /**
         * Builds the same Firebase, access and reaction data as ContentsOpenWebpage. Only the
         * action string differs.
         */
        class ContentsOpenPdf(
            contentId: Long,
            url: String,
            productId: Long,
            ownershipId: Long?,
            extraContentType: String?,
            extraContentId: Long?,
            category: String,
        ): Event(
            Category.CONTENTS,
            "open_pdf",
            contentId.toString(),
            firebaseEvent = FirebaseAnalytics.Event.SELECT_CONTENT,
            firebaseParams = Bundle().apply {
                putString(FirebaseAnalytics.Param.CONTENT_TYPE, "content")
                putString(FirebaseAnalytics.Param.ITEM_ID, contentId.toString())
            },
            accessLog = AccessLog.ContentAccess(
                contentId,
                productId,
                extraContentType,
                extraContentId,
                category,
            ),
            reactionLog = ReactionLog.VisitContent(productId, ownershipId, url),
        )
        /**
         * Builds the same data as the other open events. Only the action string differs.
         */
        class ContentsOpenPhone(
            contentId: Long,
            url: String,
            productId: Long,
            ownershipId: Long?,
            extraContentType: String?,
            extraContentId: Long?,
            category: String,
        ): Event(
            Category.CONTENTS,
            "open_phone",
            contentId.toString(),
            firebaseEvent = FirebaseAnalytics.Event.SELECT_CONTENT,
            firebaseParams = Bundle().apply {
                putString(FirebaseAnalytics.Param.CONTENT_TYPE, "content")
                putString(FirebaseAnalytics.Param.ITEM_ID, contentId.toString())
            },
            accessLog = AccessLog.ContentAccess(
                contentId,
                productId,
                extraContentType,
                extraContentId,
                category,
            ),
            reactionLog = ReactionLog.VisitContent(productId, ownershipId, url),
        )
        /**
         * This event and the content events down to the broken-link report send tracker hits only,
         * labelled with the content id.
         */
        class ContentsOpenWebpageInBrowser(contentId: Long): Event(
            Category.CONTENTS,
            "open_webpage_in_browser",
            contentId.toString(),
        )
        class ContentsOpenPdfInBrowser(contentId: Long): Event(
            Category.CONTENTS,
            "open_pdf_in_browser",
            contentId.toString(),
        )
        class ContentsShareWebpage(contentId: Long): Event(
            Category.CONTENTS,
            "share_webpage",
            contentId.toString(),
        )
        class ContentsSharePdf(contentId: Long): Event(
            Category.CONTENTS,
            "share_pdf",
            contentId.toString(),
        )
        class ContentsSendPdfUrl(contentId: Long): Event(
            Category.CONTENTS,
            "send_pdf_url",
            contentId.toString(),
        )
        class ContentsConfirmDeletePdfCache(contentId: Long): Event(
            Category.CONTENTS,
            "delete_pdf_cache_confirmation",
            contentId.toString(),
        )
        class ContentsDeletePdfCache(contentId: Long): Event(
            Category.CONTENTS,
            "delete_pdf_cache",
            contentId.toString(),
        )
        class ContentsReportBrokenLink(contentId: Long): Event(
            Category.CONTENTS,
            "report_broken_link_contents",
            contentId.toString(),
        )
        /**
         * The label joins the content id and page, for example "42/3" for content 42, page 3. The
         * rename and remove bookmark events use the same form.
         */
        class ContentsAddPdfBookmark(contentId: Long, pageNumber: Int): Event(
            Category.CONTENTS,
            "add_pdf_bookmark",
            "$contentId/$pageNumber",
        )
        class ContentsRemovePdfBookmark(contentId: Long, pageNumber: Int): Event(
            Category.CONTENTS,
            "remove_pdf_bookmark",
            "$contentId/$pageNumber",
        )
        class ContentsRenamePdfBookmark(contentId: Long, pageNumber: Int): Event(
            Category.CONTENTS,
            "rename_pdf_bookmark",
            "$contentId/$pageNumber",
        )
        /**
         * Sends a tracker hit and a PDF view access record that carries the page number. No
         * Firebase event or reaction is sent.
         */
        class ContentsPdfView(
            contentId: Long,
            productId: Long,
            pageNumber: Int,
            extraContentType: String?,
            extraContentId: Long?,
        ): Event(
            Category.CONTENTS,
            "pdf_view",
            "$contentId/$pageNumber",
            accessLog = AccessLog.PDFView(
                contentId,
                productId,
                pageNumber,
                extraContentType,
                extraContentId,
            ),
        )
        /**
         * The raw search text is the tracker label, and it is also stored in the access record's
         * string slot with page 0.
         */
        class ContentsPdfSearch(
            contentId: Long,
            productId: Long,
            searchText: String
        ): Event(
            Category.CONTENTS,
            "pdf_search",
            searchText,
            accessLog = AccessLog.PDFViewSearch(contentId, productId, searchText),
        )
        class ContentsPdfSearchNext(
            contentId: Long,
            productId: Long,
            searchText: String
        ): Event(
            Category.CONTENTS,
            "pdf_search_next",
            searchText,
            accessLog = AccessLog.PDFViewSearchNext(contentId, productId, searchText),
        )
        class ContentsPdfSearchPrev(
            contentId: Long,
            productId: Long,
            searchText: String
        ): Event(
            Category.CONTENTS,
            "pdf_search_prev",
            searchText,
            accessLog = AccessLog.PDFViewSearchPrev(contentId, productId, searchText),
        )
        class ContentsPdfSearchFound(
            contentId: Long,
            productId: Long,
            pageNumber: Int,
            searchText: String
        ): Event(
            Category.CONTENTS,
            "pdf_search_found",
            "$contentId/$pageNumber",
            accessLog = AccessLog.PDFViewSearchFound(contentId, productId, pageNumber, searchText),
            reactionLog = ReactionLog.Search(contentId, productId, "search://${searchText}"),
        )
        /**
         * The group id serves as the label, the Firebase item id (typed "content_group") and the
         * access-record string.
         */
        class ContentsScrollToGroup(productId: Long, groupId: String): Event(
            Category.CONTENTS,
            "scroll_to",
            groupId,
            firebaseEvent = FirebaseAnalytics.Event.SELECT_CONTENT,
            firebaseParams = Bundle().apply {
                putString(FirebaseAnalytics.Param.CONTENT_TYPE, "content_group")
                putString(FirebaseAnalytics.Param.ITEM_ID, groupId.toString())
            },
            accessLog = AccessLog.ScrollToContentGroup(productId, groupId),
        )

        /**
         * No label is sent. The reaction carries the PO referer and the READ_MORE action without a
         * url.
         */
        class KakakuReadMoreReview(productId: Long, ownershipId: Long?): Event(
            Category.CONTENTS,
            "read_kakakucom_more_review",
            reactionLog = ReactionLog.ReadMoreKakaku(productId, ownershipId),
        )
        /**
         * The review url is both the tracker label and the reaction url. The write-review event
         * below does the same with a different action.
         */
        class KakakuOpenReadReview(url: String, productId: Long, ownershipId: Long?): Event(
            Category.CONTENTS,
            "open_kakakucom_read_review",
            url,
            reactionLog = ReactionLog.VisitKakaku(productId, ownershipId, url),
        )
        class KakakuOpenWriteReview(url: String, productId: Long, ownershipId: Long?): Event(
            Category.CONTENTS,
            "open_kakakucom_write_review",
            url,
            reactionLog = ReactionLog.VisitKakaku(productId, ownershipId, url),
        )

        /**
         * The full Uri string, including any query, becomes the label.
         */
        class WebViewOpenUrl(url: Uri): Event(Category.WEB_VIEW, "open_url", url.toString())

        /**
         * The linkage-settings events from here through the notification settings send tracker
         * hits only. A label is attached only where a TermsOfUseType value or a built string is
         * passed.
         */
        class MyTokyoGasSettingsOpenSignIn: Event(
            Category.MYTOKYOGAS_SETTINGS,
            "open_signin",
        )
        class MyTokyoGasSettingsOpenLink: Event(
            Category.MYTOKYOGAS_SETTINGS,
            "open_link",
        )
        class MyTokyoGasSettingsStartLink: Event(
            Category.MYTOKYOGAS_SETTINGS,
            "start_link",
        )
        class MyTokyoGasSettingsLink: Event(
            Category.MYTOKYOGAS_SETTINGS,
            "link",
        )
        class MyTokyoGasSettingsOpenUpdate: Event(
            Category.MYTOKYOGAS_SETTINGS,
            "open_get_gas_informations",
        )
        class MyTokyoGasSettingsStartUpdate: Event(
            Category.MYTOKYOGAS_SETTINGS,
            "start_get_gas_informations",
        )
        class MyTokyoGasSettingsUpdate: Event(
            Category.MYTOKYOGAS_SETTINGS,
            "get_gas_informations",
        )
        class MyTokyoGasSettingsOpenUnlink: Event(
            Category.MYTOKYOGAS_SETTINGS,
            "open_unlink",
        )
        class MyTokyoGasSettingsStartUnlink: Event(
            Category.MYTOKYOGAS_SETTINGS,
            "start_unlink",
        )
        class MyTokyoGasSettingsUnlink: Event(
            Category.MYTOKYOGAS_SETTINGS,
            "unlink",
        )
        class MyTokyoGasSettingsOpenMyTokyoGasTutorial: Event(
            Category.MYTOKYOGAS_SETTINGS,
            "open_mytokyogas_tutorial",
        )
        class MyTokyoGasSettingsAgreeTermsOfUse(type: TermsOfUseType, version: String): Event(
            Category.MYTOKYOGAS_SETTINGS,
            "agree_terms_of_use",
            type.value,
        )
        class MyTokyoGasSettingsOpenPrivacyPolicy: Event(
            Category.MYTOKYOGAS_SETTINGS,
            "open_privacy_policy",
        )
        class MyTokyoGasSettingsOpenTermsOfUseWebpage: Event(
            Category.MYTOKYOGAS_SETTINGS,
            "open_terms_of_use_webpage",
        )

        class AuIdSettingsOpenSignIn: Event(
            Category.AUID_SETTINGS,
            "open_signin",
        )
        class AuIdSettingsOpenLink: Event(
            Category.AUID_SETTINGS,
            "open_link",
        )
        class AuIdSettingsStartLink: Event(
            Category.AUID_SETTINGS,
            "start_link",
        )
        class AuIdSettingsLink: Event(
            Category.AUID_SETTINGS,
            "link",
        )
        class AuIdSettingsOpenUnlink: Event(
            Category.AUID_SETTINGS,
            "open_unlink",
        )
        class AuIdSettingsStartUnlink: Event(
            Category.AUID_SETTINGS,
            "start_unlink",
        )
        class AuIdSettingsUnlink: Event(
            Category.AUID_SETTINGS,
            "unlink",
        )
        class AuIdSettingsAgreeTermsOfUse(type: TermsOfUseType, version: String): Event(
            Category.AUID_SETTINGS,
            "agree_terms_of_use",
            type.value,
        )
        class AuIdSettingsOpenAuIdTutorial: Event(
            Category.AUID_SETTINGS,
            "open_auid_tutorial",
        )

        class NotificationSettingsOpenOsNotificationMenu: Event(
            Category.NOTIFICATION_SETTINGS,
            "open_os_notification_menu",
        )
        class NotificationSettingsConfirmSignUpPromotion: Event(
            Category.NOTIFICATION_SETTINGS,
            "alert_signup_promotion",
        )
        class NotificationSettingsAcceptSignUpPromotion: Event(
            Category.NOTIFICATION_SETTINGS,
            "accept_signup_promotion",
        )
        class NotificationSettingsDeclineSignUpPromotion: Event(
            Category.NOTIFICATION_SETTINGS,
            "cancel_signup_promotion",
        )
        /**
         * The label combines the name with on or off. For example, name "sound" with flag false
         * yields "sound/off".
         */
        class NotificationSettingsSetNotificationMethod(
            name: String,
            flag: Boolean,
        ): Event(
            Category.NOTIFICATION_SETTINGS,
            "set_notification_method",
            "$name/${if(flag) "on" else "off"}",
        )

        class TermsOfUseAgreeTermsOfUse: Event(
            Category.TERMS_OF_USE,
            "agree_terms_of_use",
        )

        /**
         * The alert events are told apart only by their category and action pair, and none carry a
         * label or other sinks.
         */
        class AlertEmailRegistration: Event(
            Category.ACCOUNTS,
            "alert_email_registration",
        )
        class AlertAcceptEmailRegiatration: Event(
            Category.ACCOUNTS,
            "accept_email_registration",
        )
        class AlertDeclineEmailRegiatration: Event(
            Category.ACCOUNTS,
            "skip_email_registration",
        )
        class AlertAcceptTermsOfUseUpdated: Event(
            Category.SETTINGS,
            "open_updated_terms_of_use",
        )
        class AlertUnlinkedFromMyTokyoGas: Event(
            Category.MYTOKYOGAS_SETTINGS,
            "alert_unlinked_from_mytokyogas",
        )
        class AlertUnlinkedFromAuId: Event(
            Category.AUID_SETTINGS,
            "alert_unlinked_from_auid",
        )
        class AlertMyTokyoGasTermsOfUseUpdated: Event(
            Category.MYTOKYOGAS_SETTINGS,
            "alert_updated_terms_of_use",
        )
        class AlertAcceptMyTokyoGasTermsOfUseUpdated: Event(
            Category.MYTOKYOGAS_SETTINGS,
            "open_updated_terms_of_use",
        )
        class AlertAuIdTermsOfUseUpdated: Event(
            Category.AUID_SETTINGS,
            "alert_updated_terms_of_use",
        )
        class AlertAcceptAuIdTermsOfUseUpdated: Event(
            Category.AUID_SETTINGS,
            "open_updated_terms_of_use",
        )
        class AlertAcceptTorisetsuTermsOfUseUpdated: Event(
            Category.SETTINGS,
            "open_updated_terms_of_use",
        )
        class AlertAcceptMyTokyoGasSignIn: Event(
            Category.ACCOUNTS,
            "accept_mytokyogas_login",
        )
        class AlertDeclineMyTokyoGasSignIn: Event(
            Category.ACCOUNTS,
            "skip_mytokyogas_login",
        )
        class AlertAcceptMyTokyoGasLink: Event(
            Category.ACCOUNTS,
            "accept_mytokyogas_link",
        )
        class AlertDeclineMyTokyoGasLink: Event(
            Category.ACCOUNTS,
            "skip_mytokyogas_link",
        )
        class AlertMyTokyoGasUpdateRequired: Event(
            Category.MYTOKYOGAS_SETTINGS,
            "alert_update_gas_informations",
        )
        class AlertAcceptMyTokyoGasUpdate: Event(
            Category.MYTOKYOGAS_SETTINGS,
            "accept_update_gas_informations",
        )
        class AlertDeclineMyTokyoGasUpdate: Event(
            Category.MYTOKYOGAS_SETTINGS,
            "skip_update_gas_informations",
        )
        class AlertMyTokyoGasLinkIdMismatched: Event(
            Category.ACCOUNTS,
            "confirm_mytokyogas_id_mismatched",
        )
        class AlertAcceptLinkSignIn: Event(
            Category.LINKAGE_SETTINGS,
            "open_link",
        )
    }

    /**
     * Sends a screen-view hit on every resume, so returning to the activity from another screen
     * counts again.
     */
    open class GATrackingFragmentActivity: FragmentActivity() {
        override fun onResume() {
            super.onResume()
            // The cast requires the app's Application class to be TorisetsuApplication, and any
            // other class makes it throw ClassCastException.
            val application = application as TorisetsuApplication
            val mTracker = application.getDefaultTracker()
            // localClassName is the class name with the app package prefix removed. For example,
            // com.evvaren.instructionmanualapp.ui.FooActivity would be reported as
            // "ui.FooActivity".
            mTracker.setScreenName(localClassName)
            mTracker.send(HitBuilders.ScreenViewBuilder().build())
        }

        override fun onPause() {
            super.onPause()
        }
    }

    /**
     * The two constructors forward to FragmentActivity. The layout-id form lets the superclass
     * inflate that layout as the content view.
     */
    open class GATrackingAppCompatActivity: FragmentActivity {
        constructor(): super()
        constructor(contentLayoutId: Int): super(contentLayoutId)

        /**
         * Only a VIEW intent whose scheme matches the app's own scheme takes the branch. Every
         * other new intent is handled by the superclass call alone.
         */
        override fun onNewIntent(intent: Intent) {
            super.onNewIntent(intent)

            // Reboot app when coming from the External Link (URL)
            if (intent.action != null && intent.action == Intent.ACTION_VIEW && intent.scheme != null && intent.scheme == "biz.torisetsu.app") {
                // The relaunch intent is built by TopActivity from the incoming one, so the URL
                // data is passed along to it.
                startActivity(TopActivity.newIntentForSchemeLaunch(this, intent))

                // Finishing after startActivity removes this activity, so the relaunched screen
                // does not sit above it on the back stack.
                this.finish()
            }
        }

        /**
         * Matches GATrackingFragmentActivity: each resume sends a screen-view hit named by
         * localClassName.
         */
        override fun onResume() {
            super.onResume()

            val application = application as TorisetsuApplication
            val mTracker = application.getDefaultTracker()
            mTracker.setScreenName(localClassName)
            mTracker.send(HitBuilders.ScreenViewBuilder().build())
        }

        override fun onPause() {
            super.onPause()
        }
    }
}
