/*
 * Central source of the app's server URLs, local file paths and formatting helpers. The companion
 * reads settings from string resources through the application singleton on every call, so nothing
 * is cached. Instance methods build each backend URL by appending a relative path to
 * serverRootURL() under api/ or web/, or to officialSiteURL(), and percent-encode caller-supplied
 * segments. Local paths hang off filesDir or cacheDir, and each formatter call creates its own
 * SimpleDateFormat.
 */
package com.evvaren.instructionmanualapp

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Build
import com.evvaren.instructionmanualapp.model.Ownership
import java.io.File
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale

/**
 * App-wide settings: the backend's URLs (all under serverRootURL(), which comes from the string
 * resource server_root_url in res/values/core_settings.xml), the local data paths, and formatters.
 */
class ApplicationData private constructor() {
    companion object {
        /**
         * Created eagerly with the companion; the private constructor leaves sharedInstance() as
         * the only way to reach it.
         */
        private val instance = ApplicationData()

        fun sharedInstance(): ApplicationData = instance

        /**
         * Resolves the string resource afresh on each call, through the application singleton.
         */
        private fun setting(id: Int): String = TorisetsuApplication.getInstance().getString(id)

        /**
         * Paths are appended with no separator, so the setting must end with "/". For example, a
         * root R/ gives R/api/home for apiHomeURL.
         */
        fun serverRootURL(): String = setting(R.string.server_root_url)
        fun officialSiteURL(): String = setting(R.string.official_site_url)
        /**
         * Null when the official site URL parses without a host part.
         */
        fun officialSiteUrlHostOnStaticPages(): String? = Uri.parse(officialSiteURL()).host

        val termsOfUseType: String get() = setting(R.string.terms_of_use_type)
        /** Basic-auth credentials for the server's pages; null when the setting is blank. */
        val AUTHENTICATION_USERNAME: String? get() = setting(R.string.basic_auth_username).ifEmpty { null }
        val AUTHENTICATION_PASSWORD: String? get() = setting(R.string.basic_auth_password).ifEmpty { null }
        val TECHNICAL_SUPPORT_API_KEY: String get() = setting(R.string.technical_support_api_key)

        /**
         * The empty check comes first, so an empty password is rejected whatever the setting
         * holds.
         */
        fun isDebugModePass(password: String): Boolean = password.isNotEmpty() && password == setting(R.string.debug_mode_password)
    }

    /**
     * Resolved on each access rather than stored, so the singleton keeps no Context of its own.
     */
    private val context: Context get() = TorisetsuApplication.getInstance()

    /** Set from the server's answer to the sign-in of the device (NetworkManager). */
    var versionStatus: String? = null
    /**
     * Read from resources on each access, like processingCategoryColor; neither value is cached.
     */
    val newContentDays: Int get() = context.resources.getInteger(R.integer.new_content_days)
    val processingCategoryColor: Int get() = context.resources.getColor(R.color.processing_category_color, null)

    /**
     * api, web and site concatenate without adding a slash, so the paths passed in must not start
     * with one.
     */
    private fun api(path: String) = serverRootURL() + "api/" + path
    private fun web(path: String) = serverRootURL() + "web/" + path
    private fun site(path: String) = officialSiteURL() + path
    /**
     * Uri.encode escapes reserved characters, so a value such as "a b/c" becomes "a%20b%2Fc" and
     * stays a single path segment or query value.
     */
    private fun enc(value: String) = Uri.encode(value)

    // Home, ownerships, photos, details, search, tasks, linkage
    fun apiHomeURL() = api("home")
    fun apiOwnershipsURL() = api("ownerships")
    /**
     * Returns the same URL as apiOwnershipsURL.
     */
    fun apiOwnershipCreateURL() = api("ownerships")
    /**
     * Numeric ids are interpolated directly; only string segments go through enc.
     */
    fun apiOwnershipPhotoUploadURLWithID(ownershipId: Long) = api("ownerships/$ownershipId/photos")
    fun apiOwnershipPhotoDeleteURLWithID(ownershipId: Long, photoId: Long) = api("ownerships/$ownershipId/photos/$photoId/delete")
    fun apiOwnershipPhotoDownloadURLWithID(ownershipId: Long, photoId: Long) = api("ownerships/$ownershipId/photos/$photoId")
    fun apiDetailsURL(productId: Long) = api("products/$productId/details")
    fun apiProductSearchURL() = api("products/search")
    fun apiProductSearchByJanCodeURL() = api("products/search_by_jan")
    fun apiSaveUnknownJanCodeWithProductURL() = api("products/unknown_jan")
    fun apiTaskCreateURL() = api("tasks")
    fun apiOwnershipLinkageURL() = api("linkage/ownerships")
    fun apiLinksLinkageURL() = api("linkage/links")
    fun apiCurationsURL() = api("curations")
    fun apiNotificationsURL() = api("notifications")
    fun apiNotificationDetailsURL(notificationId: Long) = api("notifications/$notificationId")
    fun apiChannelsUrl() = api("channels")
    /**
     * Channel names are encoded, so any name stays inside its one segment.
     */
    fun apiChannelSubscribeUrl(channelName: String) = api("channels/${enc(channelName)}/subscribe")
    fun apiChannelUnsubscribeUrl(channelName: String) = api("channels/${enc(channelName)}/unsubscribe")
    /**
     * Channel and screen names are encoded separately, each as its own segment.
     */
    fun apiChannelOwnershipScreenUrl(channelName: String, screenName: String) = api("channels/${enc(channelName)}/ownerships/${enc(screenName)}")
    fun apiSubscriptionURL() = api("subscriptions")
    fun apiSubscriptionEditURL() = api("subscriptions/edit")
    fun apiClientsTermsOfUseURL(type: String) = api("terms_of_use/${enc(type)}")

    // Accounts
    fun apiLogInURL() = api("devices/log_in")
    fun apiSignUpRequest() = api("accounts/sign_up")
    fun apiSetEmailRequest() = api("accounts/email/set")
    fun apiChangeEmailRequest() = api("accounts/email/change")
    fun apiSetPasswordRequest() = api("accounts/password/set")
    fun apiResetPasswordRequest() = api("accounts/password/reset")
    fun apiChangePassword() = api("accounts/password/change")
    fun apiSignInURL() = api("accounts/sign_in")
    fun apiSignOutURL() = api("accounts/sign_out")
    fun apiSwitchAccountUrl() = api("accounts/switch")
    /**
     * The user id is encoded as one path segment.
     */
    fun apiDeleteSwitchableUserUrl(userId: String) = api("accounts/switchable_users/${enc(userId)}/delete")
    fun apiDeleteAccountUrl() = api("accounts/delete")
    fun apiClientProfileURL() = api("accounts/profile")
    fun apiClientUserFactoryImageUpload() = api("accounts/factory_image")
    /**
     * Returns the same URL as apiClientUserFactoryImageUpload.
     */
    fun apiClientUserFactoryImageDownload() = api("accounts/factory_image")
    fun apiOpenIdConsumerStartUrl() = api("oidc/start")
    fun apiOpenIdConsumerCreateSessionUrl() = api("oidc/sessions")
    fun apiOpenIdConsumerSignInUrl() = api("oidc/sign_in")
    fun apiOpenIdConsumerLinkUrl() = api("oidc/link")
    fun apiOpenIdConsumerUnlinkUrl() = api("oidc/unlink")
    fun apiAuTermsOfUseUrl() = api("au/terms_of_use")
    fun apiAuTorisetsuTermsOfUseUrl() = api("au/torisetsu_terms_of_use")
    fun apiAuSignInUrl() = api("au/sign_in")
    fun apiAuLinkUrl() = api("au/link")
    fun apiAuUnlinkUrl() = api("au/unlink")
    fun apiMyTokyoGasTermsOfUseUrl() = api("mytokyogas/terms_of_use")
    fun apiMyTokyoGasSignInUrl() = api("mytokyogas/sign_in")
    fun apiMyTokyoGasLinkUrl() = api("mytokyogas/link")
    fun apiMyTokyoGasUpdateUrl() = api("mytokyogas/update")
    fun apiMyTokyoGasUnlinkUrl() = api("mytokyogas/unlink")
    fun apiTorisetsuLinkageLinkUrl() = api("external_linkage/link")
    fun apiTorisetsuLinkageUnlinkUrl() = api("external_linkage/unlink")
    fun serviceGroupsURL() = api("service_groups")
    /**
     * The function id is placed raw in the path, as with the other Long ids.
     */
    fun technicalSupportStartURL(functionId: Long) = api("technical_support/$functionId/start")
    fun apiOwnershipSearchByNetworkDeviceInfo() = api("network_scan/ownerships")
    fun apiManufacturerSearchByMacAddress() = api("network_scan/manufacturers")

    // Pages of the server shown in the app's WebViews
    fun webAuSignInUrl() = web("au/sign_in")
    fun webAuLinkUrl() = web("au/link")
    fun webMyTokyoGasSignInUrl() = web("mytokyogas/sign_in")
    fun webMyTokyoGasLinkUrl() = web("mytokyogas/link")
    fun webMyTokyoGasUpdateUrl() = web("mytokyogas/update")
    fun webProductRegistrationTaskCreateUrl(keyword: String, status: Ownership.Status, linkageParams: String?): String =
        web("tasks/new?keyword=${enc(keyword)}&status=${enc(status.value)}") + (linkageParams?.let { "&linkage_params=${enc(it)}" } ?: "")
    fun myTokyoGasTermsOfUseUrl() = web("mytokyogas/terms_of_use")
    fun myTokyoGasUtilityPrivacyUrl() = web("mytokyogas/privacy")
    /**
     * A leading slash is dropped, so "/a/b" and "a/b" give the same URL.
     */
    fun officialWebContentURL(path: String) = site(path.removePrefix("/"))
    fun officialSiteAppURL() = site("app")
    fun supportedProductsURL() = site("supported_products")
    fun userGuideURL() = site("guide")
    fun helpURL() = site("help")
    fun accountHelpURL() = site("help/account")
    fun antiSpamURL() = site("help/anti_spam")
    fun faAboutSmklURL() = site("smkl")
    fun supportTermsOfUseURL() = site("technical_support/terms_of_use")
    fun inquiryPageURL(inquiryInfo: String? = null): String? =
        site("inquiry") + (inquiryInfo?.let { "?info=${enc(it)}" } ?: "")
    fun facebookPageURL() = site("facebook")
    /**
     * The whole page URL is encoded, so it travels as a single href value inside the app-scheme
     * URL.
     */
    fun facebookAppURL() = "fb://facewebmodal/f?href=" + enc(facebookPageURL())
    fun twitterPageURL() = site("twitter")
    /**
     * Returns exactly what twitterPageURL() returns.
     */
    fun twitterAppURL() = twitterPageURL()

    /** Server paths ("/images/1.png") become URLs under the server root; full URLs stay as they are. */
    fun getURLFromPath(path: String): String =
        if (path.startsWith("http://") || path.startsWith("https://")) path else serverRootURL() + path.removePrefix("/")

    // Local data
    fun documentsRootURL(): String = context.filesDir.absolutePath
    /**
     * Joined with "/" by string concatenation, so name may itself contain subdirectories.
     */
    private fun documentsPath(name: String) = documentsRootURL() + "/" + name
    private fun cachesPath(name: String) = context.cacheDir.absolutePath + "/" + name
    fun userDataPath() = documentsPath("ownerships.dat")
    fun notificationDataPath() = documentsPath("notifications.dat")
    fun alertsDataPath() = documentsPath("alerts.dat")
    fun reactionDataPath() = documentsPath("reactions.dat")
    fun curationDataPath() = documentsPath("curations.dat")
    fun topTabDataPath() = documentsPath("tabs.dat")
    fun networkScanDataPath() = documentsPath("network_scan.dat")
    fun pendingOwnershipPhotosPath() = documentsPath("pending_photos.dat")
    fun accessLogPath() = documentsPath("access_log.csv")
    fun pendingAccessLogPath() = documentsPath("access_log_pending.csv")
    fun lastAccessLogPath() = documentsPath("access_log_last.dat")
    fun clientsUserFactoryProfileID() = documentsPath("factory_profile.jpg")
    fun contentsDataDir(): File = File(documentsPath("contents"))
    fun productContentsCachePath() = documentsPath("ProductContents")
    fun photosPathWithOwnershipID(ownershipId: Long): String =
        documentsPath("photos/$ownershipId/").also { File(it).mkdirs() }
    fun bookmarksPathWithContentID(contentId: Long): String =
        documentsPath("bookmarks").also { File(it).mkdirs() } + "/$contentId.dat"
    fun imagesCachePath() = cachesPath("images")

    // Formatters: dates as "yyyy-MM-dd", times as "yyyy-MM-ddTHH:mm:ss+09:00" (or Z); text that does not parse gives null
    private fun dateFormat() = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
    /**
     * XXX writes the offset as +09:00, or Z for UTC, and parse accepts either form.
     */
    private fun dateTimeFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT)
    fun dateFormatter(date: Date): String = dateFormat().format(date)
    fun dateFormatter(text: String): Date? = parse(dateFormat(), text)
    fun dateTimeFormatter(date: Date): String = dateTimeFormat().format(date)
    fun dateTimeFormatter(millis: Long): String = dateTimeFormatter(Date(millis))
    fun dateTimeFormatter(text: String): Date? = parse(dateTimeFormat(), text)
    /**
     * Formats with the Japanese locale, so (E) is a Japanese weekday abbreviation, in the device's
     * default time zone.
     */
    fun dateTimeFormatterWithWeek(date: Date): String = SimpleDateFormat("yyyy/MM/dd(E) HH:mm", Locale.JAPAN).format(date)
    /**
     * Only ParseException is caught. DateFormat.parse(String) reads from the start of the text and
     * may ignore trailing characters after a valid prefix.
     */
    private fun parse(format: SimpleDateFormat, text: String): Date? = try {
        format.parse(text)
    } catch (e: ParseException) {
        null
    }

    /** "#RRGGBB" (or "RRGGBB") to a colour; anything else gives null. */
    fun color(text: String): Int? = try {
        // A missing "#" is prefixed, so "ff0000" and "#ff0000" give the same colour, and
        // Color.parseColor also accepts #AARRGGBB. Any other form throws IllegalArgumentException,
        // which becomes null.
        Color.parseColor(if (text.startsWith("#")) text else "#$text")
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel; 10 dp at density 2.625 gives 26.25
     * + 0.5, truncated to 26.
     */
    fun pixelWithDp(dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    fun getCurrencyStringWithLocale(price: Long?, currencyCode: String?): String {
        // The Japanese locale sets the grouping and the default yen currency. A non-blank, valid
        // ISO 4217 code replaces the currency, and an unknown code is ignored so the format keeps
        // the yen.
        val format = NumberFormat.getCurrencyInstance(Locale.JAPAN)
        currencyCode?.takeIf { it.isNotBlank() }?.let {
            try {
                format.currency = Currency.getInstance(it)
            } catch (e: IllegalArgumentException) { }
        }
        // A null price is formatted as zero.
        return format.format(price ?: 0L)
    }

    fun networkNotConnectedErrorMessage(): String = context.getString(R.string.network_not_connected_error_message)

    fun deviceBrand(): String = Build.BRAND
    fun deviceName(): String = Build.PRODUCT
    /**
     * Build.DEVICE is the device's code name, shared by every unit of a model.
     */
    fun deviceId(): String = Build.DEVICE
    fun deviceModel(): String = Build.MODEL
}
