/*
 * Keeps the app's per-device account, profile and UI settings in memory and mirrors them to the
 * private "UserDefaults" SharedPreferences file. Construction runs load() from the init block, so
 * every instance starts from stored values, and sharedInstance() builds one from the application
 * context on first use. Server data enters through setUserProfile and the set..._ methods, which
 * replace the in-memory JSON and then call save(), which rewrites nearly every key in one
 * editor.apply(). Local profile edits go to userProfileAfter while userProfileBackup keeps the
 * last server copy, and hasPendingUserProfile compares the two. Auth queries scan the auths array
 * by each entry's "type" field.
 */
package com.evvaren.instructionmanualapp.dataset

import android.content.Context
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.SafeDate
import com.evvaren.instructionmanualapp.SafeDateTime
import com.evvaren.instructionmanualapp.SafeJSONArray
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.TorisetsuApplication
import com.evvaren.instructionmanualapp.model.LinkData
import com.evvaren.instructionmanualapp.model.UserStatus
import java.util.UUID
import org.json.JSONException

/**
 * mContext is used only to open the preferences file; sharedInstance passes the application
 * context, so the instance does not hold an activity.
 */
class SettingData(private val mContext: Context) {
    /**
     * Preference key strings; renaming any of them leaves values already stored under the old key
     * unread.
     */
    private val KEY_DEVICE_ID = "deviceId";
    private val KEY_GCM_TOKEN = "gcmToken";
    private val KEY_ACCESS_KEY = "access_key";
    private val KEY_REGISTERED_AT = "registered_at";
    private val KEY_USER_ID = "user_id";
    private val KEY_AUTHS = "auths";
    private val KEY_PRIMARY_EMAIL = "primary_email";
    /**
     * This boolean key is only read by load as a fallback for signInUserInfo and is removed by
     * every save.
     */
    private val KEY_IS_SIGNED_IN = "login";
    private val KEY_SIGN_IN_USER_INFO = "sign_in_user_info";
    private val KEY_LINKS = "links";
    private val KEY_MYTOKYOGAS_INFO = "mytokyogas_info";
    private val KEY_AU_INFO = "au_info";
    private val KEY_CONTENT_TYPES = "content_types";
    private val KEY_PROFILE_AFTER = "profile_after";
    private val KEY_PROFILE_BEFORE = "profile_backup";
    private val KEY_PROFILE_CHOICES = "profile_edit_choices";
    private val KEY_PRODUCT_REGISTRATION_CONTINUOUS_REGISTRATION = "productRegistrationContinuousRegistration";
    private val KEY_SORT_ORDER_OWNED = "sortOrderSettingNameList";
    private val KEY_SORT_ORDER_WISHLIST = "sortOrderSettingNameGrid";
    private val KEY_TERMS_OF_USE_AGREED = "TermsOfUseAgreed";
    private val KEY_MYTOKYOGAS_TUTORIAL_SHOWN = "mytokyogas_paased_tutorial";
    private val KEY_AU_TUTORIAL_SHOWN = "au_passed_tutorial";
    private val KEY_COACHMARK_TUTORIAL_VERSION = "coachmark_tutorial_version";
    private val KEY_COACHMARK_TUTORIAL_STATUS = "coachmark_tutorial_status";
    private val KEY_LATEST_BOTTOM_TAB_INDEX = "latest_bottom_tab_index";
    private val KEY_USER_STATUS_LIST = "status_list";
    companion object {
        private var _sharedInstance: SettingData? = null
        /**
         * The first call constructs the instance, which runs load() on the calling thread; later
         * calls return the same object.
         */
        fun sharedInstance(): SettingData {
            if (_sharedInstance == null) {
                val context = TorisetsuApplication.getInstance().getApplicationContext();
                _sharedInstance = SettingData(context);
            }
            return _sharedInstance!!;
        }
        /**
         * Fallback for contentTypes when nothing is stored: eight entries, each with style, id and
         * title keys.
         */
        private val DEFAULT_CONTENT_TYPES_STRING = "[{\"style\":\"pickup\",\"id\":\"pickup\",\"title\":\"ピックアップ\"},{\"style\":\"article\",\"id\":\"article\",\"title\":\"記事\"},{\"style\":\"official\",\"id\":\"official\",\"title\":\"取扱説明書・メーカー公式情報\"},{\"style\":\"official\",\"id\":\"lifeval\",\"title\":\"もよりのライフバル\"},{\"style\":\"normal\",\"id\":\"external\",\"title\":\"レビュー記事・関連サイト\"},{\"style\":\"kakaku_com_review\",\"id\":\"review\",\"title\":\"ユーザーレビュー\"},{\"style\":\"normal\",\"id\":\"shopping\",\"title\":\"商品購入サイト\"},{\"style\":\"personal\",\"id\":\"personal\",\"title\":\"ユーザー入力欄\"}]"
    }
    /**
     * Generated and written only inside load; save does not write this key, so assigning the
     * property later is not persisted.
     */
    var deviceId: String? = null;

    var accessKey: String = "";

    var registeredAt: SafeDateTime? = null
    var userId: String? = null
    /**
     * Prefers the nickname from userProfileAfter, then primaryEmail, and returns null rather than
     * a blank string when both are empty.
     */
    val displayName: String?
        get() {
            if (nickname.isNotEmpty()) {
                return nickname // 任意入力のユーザ名
            } else if (primaryEmail.isNotEmpty()) {
                return primaryEmail // 外部認証のメールアドレス
            }
            return null;
        }
    // 外部認証アカウント情報
    var auths = SafeJSONArray("[]")
    /**
     * The JvmName rename keeps the generated getter from clashing on the JVM with the explicit
     * getPrimaryEmail() below.
     */
    @get:JvmName("primaryEmailValue")
    var primaryEmail = ""
    fun getPrimaryEmail() = primaryEmail
    /**
     * Null means no terms version agreed; it is read through termsOfUseVersion and tutorialShown.
     */
    private var agreedTermsOfUseVersion: String? = null; // 現在のバージョンの規約に同意済みかどうかを判定するフラグ
    // サインインユーザ
    fun isSignedIn(): Boolean {
        // Signed in means signInUserInfo has a non-blank user_id, so the default empty object
        // counts as signed out.
        return signInUserId.isNotEmpty()
    }
    fun isSwitchedUser(): Boolean {
        // For example, signInUserId "A" with userId "B" gives true; with userId null and a
        // signed-in user it is also true.
        return isSignedIn() && signInUserId != userId;
    }
    val hasSwitchableUsers: Boolean
        get() {
            val switchableUsers = this.switchableUsers
            // switchable_users comes from userProfileAfter; a missing array counts as length 0,
            // giving false.
            return (switchableUsers?.length() ?: 0) > 0
        }
        /**
         * Replaced wholesale by setUserProfile, which stores an empty object when the response has
         * no sign_in_user, and by load.
         */
        var signInUserInfo = SafeJSONObject("{}")
        val signInUserId: String get() {
            return signInUserInfo.getStringOrBlank("user_id")
    }
    fun getSignInUserNickname(): String {
        return signInUserInfo.getStringOrBlank("nickname")
    }
    fun getSignInUserPrimaryEmail(): String {
        return signInUserInfo.getStringOrBlank("primary_email")
    }
    /**
     * Same fallback order as displayName but over signInUserInfo, so the two can differ while
     * another user is switched in.
     */
    val signInUserDisplayName: String? get() {
        if (getSignInUserNickname().isNotEmpty()) {
            return getSignInUserNickname(); // 任意入力のユーザ名
        } else if (getSignInUserPrimaryEmail().isNotEmpty()) {
            return getSignInUserPrimaryEmail(); // 外部認証のメールアドレス
        }
        return null;
    }
    // MyTokyoGasアカウント情報
    var myTokyoGasInfo = SafeJSONObject("{}")
    // auアカウント情報
    var auInfo = SafeJSONObject("{}");
    var myTokyoGasTutorialIsPassed: Boolean = false;
    var auTutorialIsPassed: Boolean = false;
    // 本日のピックアップ
    var curationListDate: SafeDate? = null
    var contentTypes = SafeJSONArray("[]");
    var links: List<LinkData> = ArrayList<LinkData>();
    private var _productRegistrationContinueRegistration: Boolean = false
    /**
     * Each assignment persists immediately; load writes the backing field instead, so reading
     * preferences does not trigger a save of half-loaded state.
     */
    var productRegistrationContinueRegistration: Boolean
        set(aFlag) {
            _productRegistrationContinueRegistration = aFlag;
            save();
        }
        get() {
            return _productRegistrationContinueRegistration;
        }
    var gcmToken: String? = null
    /**
     * Set only in memory by setSkipUserProfileFirstSetting and never saved, so a new instance
     * starts with it false.
     */
    private var skipUserProfileFirstSetting = false;
    /**
     * debugMode and reportContentEnabled are neither loaded nor saved.
     */
    var debugMode = false;
    var reportContentEnabled = false;
    /**
     * Changes only in setUserProfile when forceUpdate is true and in load; save removes the stored
     * key while it is null.
     */
    var profileEditChoices: SafeJSONObject? = null
        private set

    // 登録したユーザーのプロフィール
    private var userProfileAfter = SafeJSONObject("{}")
    /**
     * Last profile received from the server; setAfterUserProfile leaves it untouched, so
     * hasPendingUserProfile can detect local edits.
     */
    private var userProfileBackup = SafeJSONObject("{}")

    /**
     * These helpers read only userProfileAfter, so the profile getters below reflect local edits
     * rather than the backup.
     */
    private fun getJSONArrayValue(key: String): SafeJSONArray? {
        return userProfileAfter.getJSONArray(key)
    }

    private fun getNullableStringValue(key: String): String? {
        return userProfileAfter.getStringOrNull(key);
    }

    private fun getStringValue(key: String): String {
        return userProfileAfter.getStringOrBlank(key)
    }

    private fun getLongValue(key: String): Long {
        return userProfileAfter.getLongOrZero(key)
    }
    val gender: String get() {
        return getStringValue("gender");
    }
    /**
     * Gives 0 when birth_year is missing, which skipUserProfileEdit treats as not yet entered.
     */
    val birthYear: Long get() {
        return getLongValue("birth_year");
    }
    val province: String get() {
        return getStringValue("province");
    }
    val familyConf1: String get() {
        return getStringValue("family_conf1");
    }
    val familyConf2: String get() {
        return getStringValue("family_conf2");
    }
    val jobCategory: String get() {
        return getStringValue("job_category");
    }
    val factoryProvince: String get() {
        return getStringValue("factory_province");
    }
    val businessType: String get() {
        return getStringValue("business_type");
    }
    val businessScale: String get() {
        return getStringValue("business_scale");
    }
    val factoryName: String get() {
        return getStringValue("factory_name");
    }
    /**
     * Unlike the other fields this returns null when the key is absent; setAfterUserProfile stores
     * that as "".
     */
    val factoryImage: String? get() {
        return getNullableStringValue("factory_image_url")
    }
    val nickname: String get() {
        return getStringValue("nickname");
    }
    val switchableUsers: SafeJSONArray? get() {
        return getJSONArrayValue("switchable_users");
    }

    fun setSkipUserProfileFirstSetting() {
        this.skipUserProfileFirstSetting = true
    }
    fun skipUserProfileEdit(): Boolean {
        if (this.skipUserProfileFirstSetting) {
            return true
        }
        // With the skip flag unset, birthYear 0 returns false even when gender and province are
        // filled.
        return birthYear != 0.toLong() && gender.isNotEmpty() && province.isNotEmpty()
    }

    /**
     * Applies a server response whose profile sits under "user"; when that object is missing, no
     * user field changes but save still runs.
     */
    fun setUserProfile(aUserProfile: SafeJSONObject?, aDetailFlag: Boolean = false, forceUpdate: Boolean = false) {
        aUserProfile?.getJSONObject("user")?.let {
            // Both copies receive the same object, so right after this call hasPendingUserProfile
            // reports no pending edits.
            changeUserProfile(it);
            backUpUserProfile(it);
            userId = it.getStringOrNull("user_id");
            // A response without auths clears every hasXxxAuth check by storing an empty array.
            auths = it.getJSONArray("auths") ?: SafeJSONArray.Builder().build()
            primaryEmail = it.getStringOrBlank("primary_email");
            val signInUser = it.getJSONObject("sign_in_user")
            // A missing sign_in_user leaves an empty object, which makes isSignedIn false.
            signInUserInfo = signInUser ?: SafeJSONObject.Builder().build()
            // The access key is taken only from detailed responses; otherwise the existing key is
            // kept.
            if (aDetailFlag) {
                this.accessKey = it.getStringOrBlank("access_key");
            }
            // Status entries are replaced only when the response carries status_list; otherwise
            // the previous list stays.
            it.getJSONArray("status_list")?.let { statusList ->
                userStatusList = makeUserStatusList(statusList)
            }
        }
        // Edit choices are refreshed only on forced updates, even when the response contains
        // profile_choices.
        if (forceUpdate) {
            aUserProfile?.getJSONObject("profile_choices")?.let {
                this.profileEditChoices = it;
            }
        }
        save();
    }
    /**
     * Null input is ignored without saving; a non-null object replaces the stored one entirely.
     * The three setters below follow the same rule.
     */
    fun setMyTokyoGasInfo_(aInfo: SafeJSONObject?) {
        if (aInfo != null) {
            this.myTokyoGasInfo = aInfo
            save();
        }
    }
    fun setAuInfo_(aInfo: SafeJSONObject?) {
        if (aInfo != null) {
            this.auInfo = aInfo
            save();
        }
    }
    /**
     * Entries are converted to LinkData before storing; save turns them back into JSON through
     * each link's json.
     */
    fun setLinksInfo(aInfo: SafeJSONArray?) {
        if (aInfo != null) {
            this.links = makeLinkageList(aInfo);
            save();
        }
    }
    fun setContentTypes_(aTypes: SafeJSONArray?) {
        if (aTypes != null) {
            this.contentTypes = aTypes
            save();
        }
    }
    private fun changeUserProfile(aUserProfile: SafeJSONObject) {
        userProfileAfter = aUserProfile;
    }
    private fun backUpUserProfile(aUserProfile: SafeJSONObject) {
        userProfileBackup = aUserProfile;
    }
    /**
     * Builds a new userProfileAfter from the arguments, so keys not listed here, such as
     * switchable_users, are dropped from it. factoryImage and nickname are read from the current
     * userProfileAfter before it is replaced, which carries them over, and null string arguments
     * are stored as "".
     */
    fun setAfterUserProfile(province: String?, birthYear: Long, gender: String?, familyConf1: String?, familyConf2: String?, jobCategory: String?, factoryProvince: String?, businessType: String?, businessScale: String?, factoryName: String?) {
        val builder = SafeJSONObject.Builder()
        builder.put("gender", gender ?: "")
        builder.put("birth_year", birthYear)
        builder.put("province", province ?: "")
        builder.put("family_conf1", familyConf1 ?: "")
        builder.put("family_conf2", familyConf2 ?: "")
        builder.put("job_category", jobCategory ?: "")
        builder.put("factory_province", factoryProvince ?: "")
        builder.put("business_type", businessType ?: "")
        builder.put("business_scale", businessScale ?: "")
        builder.put("factory_name", factoryName ?: "")
        builder.put("factory_image_url", factoryImage ?: "")
        builder.put("nickname", nickname)
        this.changeUserProfile(builder.build());
        save();
    }

    fun hasEmailAuth(): Boolean {
        return getTargetAuth(auths, "email") !== null
    }
    fun hasGoogleAuth(): Boolean {
        return getTargetAuth(auths, "google") !== null
    }
    fun hasFacebookAuth(): Boolean {
        return getTargetAuth(auths, "facebook") !== null
    }
    fun hasTwitterAuth(): Boolean {
        return getTargetAuth(auths, "twitter") !== null
    }
    fun hasAppleAuth(): Boolean {
        return getTargetAuth(auths, "apple") !== null
    }
    fun hasDocomoAuth(): Boolean {
        return getTargetAuth(auths, "docomo") !== null
    }
    /**
     * Counts entries of any type, including ones without a "type" field.
     */
    fun hasAnyAuth(): Boolean {return this.auths.length() > 0}

    fun load() {
        // Must use the same file name as save, otherwise values would be written to one file and
        // read from another.
        val userDefaults = mContext.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE)
        this.deviceId = userDefaults.getString(KEY_DEVICE_ID, null)
        // The ID is created once and written straight away with apply; later loads find it and
        // keep it.
        if (this.deviceId == null) {
            this.deviceId = UUID.randomUUID().toString()
            val editor = userDefaults.edit()
            editor.putString(KEY_DEVICE_ID, this.deviceId)
            editor.apply()
        }
        this.accessKey = userDefaults.getString(KEY_ACCESS_KEY, null) ?: ""
        this.gcmToken = userDefaults.getString(KEY_GCM_TOKEN, null)
        // A stored string the formatter cannot parse leaves registeredAt null instead of throwing.
        this.registeredAt = userDefaults.getString(KEY_REGISTERED_AT, null)?.let {
            ApplicationData.sharedInstance().dateTimeFormatter(it)?.let { date -> SafeDateTime(date) } }
        // getString throws ClassCastException when a non-String value is stored under this key;
        // that case is treated as not agreed.
        try {
            this.agreedTermsOfUseVersion = userDefaults.getString(KEY_TERMS_OF_USE_AGREED, null)
        } catch (e: ClassCastException) {
            this.agreedTermsOfUseVersion = null
        }
        // One try covers all three profile reads, so a parse failure in one leaves the later ones
        // at their current values.
        try {
            userProfileAfter = SafeJSONObject(userDefaults.getString(KEY_PROFILE_AFTER, null) ?: "{}")
            userProfileBackup = SafeJSONObject(userDefaults.getString(KEY_PROFILE_BEFORE, null) ?: "{}")
            profileEditChoices = userDefaults.getString(KEY_PROFILE_CHOICES, null)?.let { SafeJSONObject(it) }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The current field value serves as the default, so a missing key keeps false from the
        // initializer.
        this._productRegistrationContinueRegistration = userDefaults.getBoolean(KEY_PRODUCT_REGISTRATION_CONTINUOUS_REGISTRATION, this._productRegistrationContinueRegistration);

        userId = userDefaults.getString(KEY_USER_ID, null)
        val authsString = userDefaults.getString(KEY_AUTHS, null)
        // Reset before parsing, so a corrupt stored string leaves an empty array instead of the
        // previous value.
        auths = SafeJSONArray("[]")
        if (authsString != null) {
            try {
                auths = SafeJSONArray(authsString)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        primaryEmail = userDefaults.getString(KEY_PRIMARY_EMAIL, null) ?: ""
        val signInUserString = userDefaults.getString(KEY_SIGN_IN_USER_INFO, null)
        signInUserInfo = SafeJSONObject("{}")
        if (signInUserString != null) {
            try {
                signInUserInfo = SafeJSONObject(signInUserString)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else if (userDefaults.getBoolean(KEY_IS_SIGNED_IN, false)) {
            signInUserInfo = SafeJSONObject.Builder()
                .put("user_id", userId ?: "")
                .put("auths", auths)
                .put("primary_email", primaryEmail)
                .build()
        }
        val myTokyoGasInfoString = userDefaults.getString(KEY_MYTOKYOGAS_INFO, null)
        myTokyoGasInfo = SafeJSONObject("{}")
        if (myTokyoGasInfoString != null) {
            try {
                myTokyoGasInfo = SafeJSONObject(myTokyoGasInfoString)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        val auInfoString = userDefaults.getString(KEY_AU_INFO, null)
        auInfo = SafeJSONObject("{}")
        if (auInfoString != null) {
            try {
                auInfo = SafeJSONObject(auInfoString)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        val contentTypesString = userDefaults.getString(KEY_CONTENT_TYPES, null)
        // Defaults are applied first, so a missing or corrupt value yields the eight built-in
        // entries.
        this.contentTypes = this.defaultContentTypes()
        if (contentTypesString != null) {
            try {
                this.contentTypes = SafeJSONArray(contentTypesString)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        this.myTokyoGasTutorialIsPassed = userDefaults.getBoolean(KEY_MYTOKYOGAS_TUTORIAL_SHOWN, false)
        this.auTutorialIsPassed = userDefaults.getBoolean(KEY_AU_TUTORIAL_SHOWN, false)
        val linksString = userDefaults.getString(KEY_LINKS, null)
        this.links = ArrayList<LinkData>()
        if (linksString != null) {
            try {
                this.links = makeLinkageList(SafeJSONArray(linksString))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // The stored version is checked later by coachmarkTutorialStatus, not here.
        savedCoachmarkTutorialVersion = userDefaults.getString(KEY_COACHMARK_TUTORIAL_VERSION, "").toString()
        savedCoachmarkTutorialStatus = userDefaults.getInt(KEY_COACHMARK_TUTORIAL_STATUS, 0);
        // The default 0 maps to OWNERSHIPS through the else branch of from.
        latestBottomTab = BottomTabType.from(userDefaults.getInt(KEY_LATEST_BOTTOM_TAB_INDEX, 0));
        // Both a missing key and unparsable JSON give an empty list.
        this.userStatusList = userDefaults.getString(KEY_USER_STATUS_LIST, null)?.let {
            try {
                makeUserStatusList(SafeJSONArray(it))
            } catch (e: JSONException) {
                e.printStackTrace()
                ArrayList<UserStatus>()
            }
        } ?: ArrayList<UserStatus>()
    }
    /**
     * Every listed key is rewritten on each call, so the stored state is the full current snapshot
     * of these fields.
     */
    fun save() {
        val userDefaults = mContext.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE)
        val editor = userDefaults.edit()
        editor.putString(KEY_GCM_TOKEN, this.gcmToken)
        editor.putString(KEY_ACCESS_KEY, this.accessKey)
        editor.putString(KEY_REGISTERED_AT, this.registeredAt?.toDateTimeString())
        editor.putString(KEY_TERMS_OF_USE_AGREED, this.agreedTermsOfUseVersion)
        // JSON values are serialized through their Builder's toString, and load parses them back
        // with the SafeJSON constructors.
        editor.putString(KEY_PROFILE_AFTER, SafeJSONObject.Builder(this.userProfileAfter).toString())
        editor.putString(KEY_PROFILE_BEFORE, SafeJSONObject.Builder(this.userProfileBackup).toString())
        editor.putString(KEY_PROFILE_CHOICES, this.profileEditChoices?.let { SafeJSONObject.Builder(it).toString() })
        editor.putBoolean(KEY_PRODUCT_REGISTRATION_CONTINUOUS_REGISTRATION, this.productRegistrationContinueRegistration)
        // Removing the boolean login key means that, after one save, load takes signInUserInfo
        // only from its JSON string.
        editor.remove(KEY_IS_SIGNED_IN)
        editor.putString(KEY_USER_ID, this.userId)
        editor.putString(KEY_AUTHS, SafeJSONArray.Builder(this.auths).toString())
        editor.putString(KEY_PRIMARY_EMAIL, this.primaryEmail)
        editor.putString(KEY_SIGN_IN_USER_INFO, SafeJSONObject.Builder(this.signInUserInfo).toString())
        editor.putString(KEY_MYTOKYOGAS_INFO, SafeJSONObject.Builder(this.myTokyoGasInfo).toString())
        editor.putString(KEY_AU_INFO, SafeJSONObject.Builder(this.auInfo).toString())
        editor.putString(KEY_CONTENT_TYPES, SafeJSONArray.Builder(this.contentTypes).toString())
        editor.putBoolean(KEY_MYTOKYOGAS_TUTORIAL_SHOWN, this.myTokyoGasTutorialIsPassed)
        editor.putBoolean(KEY_AU_TUTORIAL_SHOWN, this.auTutorialIsPassed)
        // Links are written as a JSON array of each LinkData's json, which makeLinkageList
        // reverses on load.
        val linksBuilder = SafeJSONArray.Builder()
        for (link in this.links) {
            linksBuilder.put(link.json)
        }
        editor.putString(KEY_LINKS, linksBuilder.toString())
        editor.putString(KEY_COACHMARK_TUTORIAL_VERSION, savedCoachmarkTutorialVersion)
        editor.putInt(KEY_COACHMARK_TUTORIAL_STATUS, savedCoachmarkTutorialStatus)
        editor.putInt(KEY_LATEST_BOTTOM_TAB_INDEX, latestBottomTab.index)
        val userStatusListBuilder = SafeJSONArray.Builder()
        for (userStatus in this.userStatusList) {
            userStatusListBuilder.put(userStatus.json)
        }
        editor.putString(KEY_USER_STATUS_LIST, userStatusListBuilder.toString())
        // apply writes asynchronously, so this method returns before the file is updated.
        editor.apply()
    }

    // ログインユーザの設定を編集中かどうかを判定する
    // 任意入力のユーザプロフィールを編集中かどうかを判定する
    fun hasPendingUserProfile(): Boolean {
        // Only these keys count as edits; nickname and factory_image_url differences are ignored.
        val pendingPropertyKeys = listOf<String>("gender", "birth_year", "province", "family_conf1", "family_conf2",
            "job_category", "factory_province", "business_type", "business_scale", "factory_name")
        for (key in pendingPropertyKeys) {
            try {
                if (key == "birth_year") {
                    // birth_year is compared numerically, so 0 and a missing key are equal.
                    if (userProfileAfter.getIntOrZero(key) != userProfileBackup.getIntOrZero(key)) {
                        return true;
                    }
                } else {
                    if (userProfileAfter.getStringOrBlank(key) != userProfileBackup.getStringOrBlank(key)) {
                        return true;
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the first entry whose type equals target, or null; each element is cast to
     * SafeJSONObject.
     */
    private fun getTargetAuth(auths: SafeJSONArray, target: String): SafeJSONObject? {
        for (basicAuth in auths) {
            basicAuth as SafeJSONObject;
            if (basicAuth.has("type") && basicAuth.getStringOrBlank("type") == target) {
                return basicAuth;
            }
        }
        return null;
    }
    /**
     * Each pair names two auth types that must not both be linked.
     */
    private val CONFLICTING_AUTH_PAIRS = arrayOf(
        arrayOf("au", "mytokyogas")
    );
    /**
     * With the one pair listed, a target equal to its first string conflicts when auths holds an
     * entry typed with its second string, and the reverse; any other target returns false.
     */
    fun hasConflictingAuthWith(target: String): Boolean {
        for (conflictingAuthPair in CONFLICTING_AUTH_PAIRS) {
            if ((target == conflictingAuthPair[0] && getTargetAuth(this.auths, conflictingAuthPair[1]) !== null) || (target == conflictingAuthPair[1] && getTargetAuth(this.auths, conflictingAuthPair[0]) !== null)) {
                return true;
            }
        }
        return false;
    }
    fun hasMyTokyoGasAuth(): Boolean {
        return getTargetAuth(this.auths, "mytokyogas") !== null;
    }
    fun hasAuAuth(): Boolean {
        return getTargetAuth(this.auths, "au") !== null;
    }
    /**
     * True as soon as any entry's type differs from authType; an empty auths array gives false,
     * and an entry without a type reads as "".
     */
    fun hasOtherAuthExceptForType(authType: String): Boolean {
        for (basicAuth in this.auths) {
            if ((basicAuth as SafeJSONObject).getStringOrBlank("type") != authType) {
                return true;
            }
        }
        return false;
    }
    private fun defaultContentTypes(): SafeJSONArray {
        return SafeJSONArray(DEFAULT_CONTENT_TYPES_STRING);
    }

    fun hasAnyLinkages(): Boolean {
        return this.links.size > 0;
    }
    /**
     * Wraps each array element in a LinkData through the array's toList conversion.
     */
    fun makeLinkageList(jsonArray: SafeJSONArray): List<LinkData> {
        return jsonArray.toList { LinkData(it) }
    }
    val defaultTermsOfUseVersion: String
        get() {
            return "20210615";
        }
    val defaultTermsOfUseContentType: String
        get() {
            return "html"
        }
    /**
     * Assigning a version saves it at once; the getter returns null until one has been agreed.
     */
    var termsOfUseVersion: String?
        get() = agreedTermsOfUseVersion
        set(version) {
        this.agreedTermsOfUseVersion = version
        this.save()
    }
    /**
     * Reads the agreed-terms field, so this is true exactly when a terms version has been stored.
     */
    fun tutorialShown(): Boolean {
        return this.agreedTermsOfUseVersion !== null
    }
    /**
     * チュートリアルコーチマークのステータス
     */
    private var savedCoachmarkTutorialVersion: String = ""
    /**
     * The status counts only while savedCoachmarkTutorialVersion matches the version string
     * checked below.
     */
    private var savedCoachmarkTutorialStatus: Int = 0
    /**
     * Stamps the version as well, so later reads accept the saved status.
     */
    fun updateCoachmarkTutorialStatus(status: Int) {
        this.savedCoachmarkTutorialVersion = "11.0"
        this.savedCoachmarkTutorialStatus = status
        this.save()
    }
    fun coachmarkTutorialStatus(): Int {
        // For example, a stored version of "" from a fresh install gives 0 whatever status is
        // saved.
        if (this.savedCoachmarkTutorialVersion != "11.0") return 0
        return this.savedCoachmarkTutorialStatus
    }
    /**
     * Each tab carries the integer index that save stores and from maps back.
     */
    enum class BottomTabType(val index: Int) {
        OWNERSHIPS(1),
        CHANNELS(2),
        NOTIFICATIONS(3),
        SETTINGS(4);
        companion object {
            fun from(index: Int): BottomTabType {
                return when (index) {
                    1 -> OWNERSHIPS
                    2 -> CHANNELS
                    3 -> NOTIFICATIONS
                    4 -> SETTINGS
                    else -> OWNERSHIPS
                }
            }
        }
    }
    private var latestBottomTab: BottomTabType = BottomTabType.OWNERSHIPS
    /**
     * Persists right away, so the last tab survives a restart through load.
     */
    fun setLatestBottomTab(tab: BottomTabType) {
        this.latestBottomTab = tab
        this.save()
    }
    fun getLatestBottomTab(): BottomTabType {
        return this.latestBottomTab
    }

    // MARK: -- status_list
    var userStatusList: List<UserStatus> = ArrayList<UserStatus>();
    /**
     * Wraps each array element in a UserStatus; save writes each one's json back.
     */
    private fun makeUserStatusList(aStatusList: SafeJSONArray): List<UserStatus> {
        return aStatusList.toList { UserStatus(it) }
    }

    // Runs after every property above is initialized
    init {
        // Properties declared below this block, such as lockedPdfs, are initialized only after
        // load returns, so load must not use them.
        load()
    }

    // 鍵付きPDF
    var lockedPdfs = ArrayList<String>();
}
