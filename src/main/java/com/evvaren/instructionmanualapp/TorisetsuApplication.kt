/*
 * Initializes process-wide services when the app process starts. It publishes itself as a static
 * instance, then starts Firebase and Mobile Ads, installs a JVM-wide HTTP authenticator, forces
 * light theme and initializes TechnicalSupport. The static instance exists only from onCreate
 * until onTerminate, and getInstance() depends on that window. The analytics tracker is created on
 * first request and reused afterwards.
 */
package com.evvaren.instructionmanualapp

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex
import com.google.android.gms.ads.MobileAds
import com.google.firebase.FirebaseApp
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.evvaren.instructionmanualapp.technicalsupport.TechnicalSupport
import com.evvaren.instructionmanualapp.util.Log
import java.net.Authenticator
import java.net.PasswordAuthentication

/**
 * Main Application class.
 */
class TorisetsuApplication : Application() {
    companion object {
        private const val TAG = "TorisetsuApplication"
        private val DEBUG = true

        private var appInstance: TorisetsuApplication? = null

        // Google Analytics property ID
        private val PROPERTY_ID = "UA-XXXXXXXX-X"

        /**
         * Throws NullPointerException if called before onCreate has run or after onTerminate has
         * cleared the reference.
         */
        fun getInstance(): TorisetsuApplication {
            return appInstance!!
        }

    }

    private var mTracker: Tracker? = null

    /**
     * Synchronized so that concurrent first calls create only one tracker; later calls return the
     * cached tracker, which already has advertising ID collection enabled.
     */
    @Synchronized
    fun getDefaultTracker(): Tracker {
        if (mTracker == null) {
            val analytics = GoogleAnalytics.getInstance(this)
            mTracker = analytics.newTracker(PROPERTY_ID)
            mTracker!!.enableAdvertisingIdCollection(true)
        }
        return mTracker!!
    }
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Devices below API 21 cannot load secondary dex files on their own, so MultiDex is
        // installed here, before any class from those files is needed.
        if (Build.VERSION.SDK_INT < 21) {
            MultiDex.install(this)
        }
    }

    public override fun onCreate() {
        Log.v(TAG, "--- onCreate() in ---")

        super.onCreate()

        // Assigned before the other initializers run, so any of them that calls getInstance()
        // finds the instance.
        appInstance = this

        // What firebase-common's FirebaseInitProvider does when library manifests are merged; this build
        // merges none, so Firebase.analytics and Firebase.dynamicLinks find their app here.
        FirebaseApp.initializeApp(this)
        MobileAds.initialize(this)

        // Set authentication service handler
        Authenticator.setDefault(object : Authenticator() {
            // Credentials are returned only when both are set and the requesting host matches the
            // host of the server root URL. In every other case the default result is returned.
            protected override fun getPasswordAuthentication(): PasswordAuthentication? {
                // A request may carry no host name, so the host of requestingSite is used as a
                // fallback.
                var hostname = requestingHost
                if (hostname == null && requestingSite != null) {
                    hostname = requestingSite.hostName
                }
                // The match ignores case. If serverRootURL() yields no host, the comparison is
                // against null and fails, so no credentials are offered.
                if (hostname != null && hostname!!.equals(Uri.parse(ApplicationData.serverRootURL()).host, ignoreCase = true)) {
                    if (ApplicationData.AUTHENTICATION_USERNAME != null && ApplicationData.AUTHENTICATION_PASSWORD != null) {
                        val username = ApplicationData.AUTHENTICATION_USERNAME
                        val password = ApplicationData.AUTHENTICATION_PASSWORD!!.toCharArray()
                        return PasswordAuthentication(username, password)
                    }
                }
                return super.getPasswordAuthentication()
            }
        })

        //ライトモード宣言
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        //アプリ起動時にTechnicalSupportを初期化
        TechnicalSupport.initialize(this)
    }

    /**
     * The platform calls onTerminate only in emulated processes, so on devices appInstance
     * normally stays set for the life of the process.
     */
    public override fun onTerminate() {
        Log.v(TAG, "--- onTerminate() in ---")

        super.onTerminate()

        appInstance = null
    }
}
