/*
 * Builds a settings screen with one group holding a single switch, which reads and writes the
 * product registration continue-registration flag in the shared SettingData.
 */
package com.evvaren.instructionmanualapp.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.dataset.SettingData

class OtherSettingsActivity: SettingsBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settingData = SettingData.sharedInstance()

        setTitle(getString(R.string.other_settings_title), true)
        addSpacer()

        addGroup(getString(R.string.other_settings_product_registration_group_title)).apply {
            // The switch starts from the stored value and writes each toggle straight back to
            // SettingData.
            addSwitch(getString(R.string.other_settings_product_registration_group_continue_registration), settingData.productRegistrationContinueRegistration) { _, on ->
                settingData.productRegistrationContinueRegistration = on
            }
        }
    }

    companion object {
        private const val TAG = "OtherSettingsAct"

        /**
         * The intent carries no extras, because the screen reads everything from SettingData.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, OtherSettingsActivity::class.java).apply {
            }
        }
    }
}
