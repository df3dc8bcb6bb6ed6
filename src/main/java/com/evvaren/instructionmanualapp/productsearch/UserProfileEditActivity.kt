/*
 * Shows a user profile form, either as the first-registration step or as a settings edit, and
 * saves the picks into the shared SettingData. onCreate builds choice rows from the cached choice
 * lists, then asks the profile API for fresh data and refreshes every row that exists. The
 * firstRegistration flag decides which rows, caption and buttons appear and which tracking events
 * are sent. Rows that were never created stay null, so both the refresh and onOkClicked skip them,
 * and the save keeps the stored values for them. Saving and skipping both end with RESULT_OK and
 * finish.
 */
package com.evvaren.instructionmanualapp.productsearch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.SettingData
import com.evvaren.instructionmanualapp.model.ChoiceItem
import com.evvaren.instructionmanualapp.settings.SettingsBaseActivity
import com.evvaren.instructionmanualapp.util.EventTracker

class UserProfileEditActivity : SettingsBaseActivity() {

    /**
     * Overwritten in onCreate from the intent extra; until then it reads true.
     */
    private var firstRegistration: Boolean = true
    private var choiceProvince: ChoiceView? = null
    private var choiceBirthYear: ChoiceView? = null
    private var choiceGender: ChoiceView? = null
    private var choiceFamilyConf1: ChoiceView? = null
    private var choiceFamilyConf2: ChoiceView? = null
    private var choiceJobCategory: ChoiceView? = null
    private var choiceFactoryProvince: ChoiceView? = null
    private var choiceFactoryIndustry: ChoiceView? = null
    private var choiceFactoryScale: ChoiceView? = null
    /**
     * Captured once in onCreate and handed back unchanged to setAfterUserProfile, because this
     * screen has no row for it.
     */
    private var factoryName: String? = null

    companion object {
        @Suppress("unused")
        private const val TAG = "UserProfileEditAct"
        /**
         * The default of false opens the settings edit mode, so callers must pass true for the
         * first-registration flow.
         */
        fun newIntent(context: Context, firstRegistration: Boolean = false): Intent =
            Intent(
                context,
                UserProfileEditActivity::class.java,
            ).also {
                // The key must match the one read in onCreate, or the screen falls back to that
                // read's default.
                it.putExtra("firstRegistration", firstRegistration)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra counts as first registration, which is the opposite of newIntent's
        // default of false.
        this.firstRegistration = intent.getBooleanExtra("firstRegistration", true)
        val settingData = SettingData.sharedInstance()
        this.factoryName = settingData.factoryName
        setTitle(getString(R.string.userprofileedit_title), false, firstRegistration)
        val inflater = LayoutInflater.from(this)
        var alert: AlertDialogFragment? = null

        // The caption is inflated in both modes but added only in first registration.
        val view = inflater.inflate(R.layout.user_profile_edit_caption, null)
        if (firstRegistration) {
            addView(view)
        }

        // Every row goes into this one group, in the order residence, birth year and sex, followed
        // by the three family and job rows only outside first registration.
        val group = addGroup()

        this.choiceProvince =
            createChoice(
                group, settingData,
                getString(R.string.userprofileedit_residence),
                settingData.province,
                "province_choices",
            )

        this.choiceBirthYear =
            createChoice(
                group, settingData,
                getString(R.string.userprofileedit_birth_year),
                birthYearStr(settingData),
                "birth_year_choices",
            )

        this.choiceGender =
            createChoice(
                group, settingData, getString(R.string.userprofileedit_sex),
                settingData.gender,
                "gender_choices",
            )

        // In first registration these three fields stay null, so the refresh callback skips them
        // and onOkClicked saves the stored values for them.
        if (!firstRegistration) {
            this.choiceFamilyConf1 =
                createChoice(
                    group, settingData,
                    getString(R.string.userprofileedit_family_conf1),
                    settingData.familyConf1,
                    "family_conf1_choices",
                )

            this.choiceFamilyConf2 =
                createChoice(
                    group, settingData,
                    getString(R.string.userprofileedit_family_conf2),
                    settingData.familyConf2,
                    "family_conf2_choices",
                )

            this.choiceJobCategory =
                createChoice(
                    group, settingData,
                    getString(R.string.userprofileedit_job_category),
                    settingData.jobCategory,
                    "job_category_choices",
                )
        }

        val buttonsView =
            LayoutInflater.from(this).inflate(R.layout.user_profile_edit_buttons, null)
        buttonsView.findViewById<Button>(R.id.settingButton).setOnClickListener {
            onOkClicked()
        }
        // The skip button only makes sense while registering, so in edit mode it is removed from
        // the layout rather than left inert.
        val skipButton = buttonsView.findViewById<Button>(R.id.skipButton)
        if (firstRegistration) {
            skipButton.setOnClickListener {
                onSkipClicked()
            }
        } else {
            skipButton.visibility = View.GONE
        }
        addView(buttonsView)

        // Each mode sends its own open event, and onOkClicked pairs it with a matching submit or
        // change event.
        if (firstRegistration) {
            EventTracker.Event.OwnershipsOpenProfile().send()
        } else {
            EventTracker.Event.SettingsOpenProfile().send()
        }

        selectFirstChoiceView()

        // The blocking loading dialog appears only when no choice lists are cached. With a cache,
        // the rows are already filled and the request refreshes them quietly.
        if (settingData.profileEditChoices == null) {
            alert = AlertDialogFragment().also {
                it.show(
                    supportFragmentManager,
                    resources.getString(R.string.profile_choices_title),
                    resources.getString(R.string.profile_choices_loading_message),
                    AlertDialogFragment.BUTTON_ID_NONE,
                )
            }
        }

        val payload = NetworkManager.Payload()
        // The callback runs whether or not the request succeeds. It first closes the loading
        // dialog, if one was shown.
        NetworkManager.getRequestWithURL(
            ApplicationData.sharedInstance().apiClientProfileURL(),
            payload
        ) { downloadResult ->
            alert?.dismiss()
            // On a successful JSON reply, the profile and choice lists are stored with
            // forceUpdate. Each existing row is then given its newly stored value and the list
            // under the same key used when the row was created.
            if (downloadResult.ok()) {
                downloadResult.resultAsJson?.let { json ->
                    settingData.setUserProfile(json, forceUpdate = true)
                    this.choiceProvince?.let { choiceView ->
                        this.updateChoice(
                            choiceView, settingData, settingData.province,
                            "province_choices"
                        )
                    }
                    this.choiceBirthYear?.let { choiceView ->
                        this.updateChoice(
                            choiceView, settingData, birthYearStr(settingData),
                            "birth_year_choices"
                        )
                    }
                    this.choiceGender?.let { choiceView ->
                        this.updateChoice(
                            choiceView, settingData, settingData.gender,
                            "gender_choices"
                        )
                    }
                    this.choiceFamilyConf1?.let { choiceView ->
                        this.updateChoice(
                            choiceView, settingData, settingData.familyConf1,
                            "family_conf1_choices",
                        )
                    }
                    this.choiceFamilyConf2?.let { choiceView ->
                        this.updateChoice(
                            choiceView, settingData, settingData.familyConf2,
                            "family_conf2_choices",
                        )
                    }
                    this.choiceJobCategory?.let { choiceView ->
                        this.updateChoice(
                            choiceView, settingData, settingData.jobCategory,
                            "job_category_choices",
                        )
                    }
                    this.choiceFactoryProvince?.let { choiceView ->
                        this.updateChoice(
                            choiceView, settingData, settingData.factoryProvince,
                            "factory_province_choices",
                        )
                    }
                    this.choiceFactoryIndustry?.let { choiceView ->
                        this.updateChoice(
                            choiceView, settingData, settingData.businessType,
                            "business_type_choices",
                        )
                    }
                    this.choiceFactoryScale?.let { choiceView ->
                        this.updateChoice(
                            choiceView, settingData, settingData.businessScale,
                            "business_scale_choices",
                        )
                    }

                }
            }

            // Checked after every reply, successful or not. Example: on a first launch without a
            // network, the loading dialog shows, the request fails, the choices stay null, and
            // this dialog's OK closes the screen. If choices were cached and the request fails, no
            // dialog appears and the cached lists stay.
            if (settingData.profileEditChoices == null) {
                AlertDialogFragment().let {
                    it.setClickListener { alertDialogFragment, _ ->
                        alertDialogFragment.dismiss()
                        finish()
                    }
                    it.show(
                        supportFragmentManager,
                        resources.getString(R.string.profile_choices_title),
                        resources.getString(R.string.profile_choices_failed_message),
                        AlertDialogFragment.BUTTON_ID_OK,
                    )
                }
            }
        }
    }

    /**
     * Any birth year of zero or below gives an empty row value, while 1985 gives "1985".
     */
    private fun birthYearStr(settingData: SettingData): String =
        if (settingData.birthYear > 0) "${settingData.birthYear}" else ""

    /**
     * Reads the list named by key from the cached choices and turns each element into a
     * ChoiceItem. With no cached choices the row gets an empty list and is filled later by
     * updateChoice. The two CharSequence parameters take display text, not resource ids.
     */
    private fun createChoice(
        group: GroupView,
        settingData: SettingData,
        titleResId: CharSequence,
        valueResId: CharSequence,
        key: String,
    ): ChoiceView {
        val choices =
            settingData.profileEditChoices?.getJSONArray(key)
                ?.toList { ChoiceItem(it) }
                ?: listOf()
        return group.addChoice(titleResId, valueResId, choices)
    }

    /**
     * Uses the same lookup as createChoice, but replaces the value and list of a row that already
     * exists.
     */
    private fun updateChoice(
        choiceView: ChoiceView,
        settingData: SettingData,
        valueResId: CharSequence,
        key: String,
    ) {
        val choices =
            settingData.profileEditChoices?.getJSONArray(key)
                ?.toList { ChoiceItem(it) }
                ?: listOf()
        updateChoiceView(choiceView, valueResId, choices)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * The base class's done action saves in the same way as the on-screen setting button.
     */
    override fun onDoneClicked() {
        onOkClicked()
    }

    fun onOkClicked() {
        val oldSettingData = SettingData.sharedInstance()

        // A missing row keeps the stored birth year. A value that is not a number, such as the
        // empty string birthYearStr gives for an unset year, fails toLong and leaves 0, while
        // "1990" gives 1990.
        var birthYear = 0L
        try {
            birthYear = this.choiceBirthYear?.value?.toString()?.toLong()
                ?: oldSettingData.birthYear
        } catch (ex: Exception) {
            // an unparsable value leaves the birth year at 0
        }

        // This is the same shared instance as oldSettingData. All fallback arguments are evaluated
        // before setAfterUserProfile runs, so they read the values from before the save.
        val settingData = SettingData.sharedInstance()
        settingData.setAfterUserProfile(
            province = this.choiceProvince?.value?.toString() ?: oldSettingData.province,
            birthYear = birthYear,
            gender = this.choiceGender?.value?.toString() ?: oldSettingData.gender,
            familyConf1 = this.choiceFamilyConf1?.value?.toString() ?: oldSettingData.familyConf1,
            familyConf2 = this.choiceFamilyConf2?.value?.toString() ?: oldSettingData.familyConf2,
            jobCategory = this.choiceJobCategory?.value?.toString() ?: oldSettingData.jobCategory,
            factoryProvince = this.choiceFactoryProvince?.value?.toString()
                ?: oldSettingData.factoryProvince,
            businessType = this.choiceFactoryIndustry?.value?.toString()
                ?: oldSettingData.businessType,
            businessScale = this.choiceFactoryScale?.value?.toString()
                ?: oldSettingData.businessScale,
            factoryName = this.factoryName,
        )
        // The result carries no data, and onSkipClicked returns the same code, so a caller cannot
        // tell a submit from a skip by the result alone.
        setResult(Activity.RESULT_OK, Intent())

        if (this.firstRegistration) {
            EventTracker.Event.OwnershipsSubmitProfile().send()
        } else {
            EventTracker.Event.AccountsChangeProfile().send()
        }
        finish()
    }

    /**
     * Records that the first profile setup was skipped, leaves the profile fields untouched, and
     * closes like a save.
     */
    fun onSkipClicked() {
        EventTracker.Event.OwnershipsSkipProfile().send()
        SettingData.sharedInstance().setSkipUserProfileFirstSetting()
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }
}
