/*
 * Shows the first screen of the remote support flow, chosen by the session type held in the
 * ZaltaRoManager singleton, and seeds the view model with a PIN from the launching intent.
 */
package com.garvimex.sdk.support.remote.ui

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.remote.ui.ZaltaRoFragment
import com.garvimex.sdk.support.R
import app.init.ZaltaRoManager
import support.remote.ui.PinScreenFragment
import app.remote.ShareType
import app.remote.session.ZaltaRoViewModel

/**
 * Hosts the remote support screen: the PIN entry, or the camera or screen share session.
 */
class ZaltaRoActivity : AppCompatActivity() {

    private val viewModel by viewModels<ZaltaRoViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.remote_support_activity)
        setSupportActionBar(findViewById(R.id.toolbar))

        // The view model survives configuration changes, so the intent PIN is copied only while no
        // code is stored; a missing extra stores an empty string.
        if (viewModel.sessionCode.isNullOrBlank()) {
            viewModel.sessionCode = intent.getStringExtra(EXTRAS_PIN) ?: ""
        }

        // After recreation the fragment manager restores the tagged fragment itself, so a new one
        // is added only when none exists.
        if (supportFragmentManager.findFragmentByTag("com.garvimex.sdk.support.remote.FRAGMENT_TAG") == null) {
            // Any value other than the two share types shows the PIN entry screen.
            val fragment = when (ZaltaRoManager.ZaltaRoManagerHolder.getInstance().sessionType) {
                ShareType.CAMERA_SHARE -> ZaltaRoFragment()
                ShareType.SCREEN_SHARE -> {
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay)
                    app.zaltaro.ZaltaRoFragment()
                }
                else -> PinScreenFragment()
            }
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, fragment, "com.garvimex.sdk.support.remote.FRAGMENT_TAG")
                .commit()
        }
    }

    val toolbar: Toolbar
        get() = findViewById(R.id.toolbar)

    companion object {
        const val EXTRAS_PIN = "com.garvimex.sdk.support.remote.pin"
    }
}
