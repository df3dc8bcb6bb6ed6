/*
 * Wraps an external support SDK in a singleton that sets it up on Android 8.0 and later and starts
 * its call, chat, ZaltaRo session and app callout features. initialize must run first, and its
 * asynchronous completion callback sets the shared initialized flag that each start method checks.
 * Each start method then checks, in order, that the SDK initialized, that its state is AVAILABLE
 * and that the feature is enabled, and only then starts the feature. Listed SDK exceptions become
 * SupportResult values whose enums carry string resource ids, so the UI can show a message.
 */
package com.evvaren.instructionmanualapp.technicalsupport

import android.app.Application
import android.os.Build
import androidx.fragment.app.FragmentActivity
import com.garvimex.sdk.support.GarviMexSupport
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.util.Log

object TechnicalSupport {
    /**
     * Set only from the SDK completion callback and read by every start method. It stays false
     * until the SDK reports success, and it also stays false below API 26 because initialize
     * returns before calling the SDK.
     */
    internal var initialized = false
    private const val TAG = "TechnicalSupport"
    private const val APP_NAME = "TORISETSU"

    /**
     * Failures found before any feature is touched. stringId is the resource for the message shown
     * to the user.
     */
    enum class SupportInitializeError(val stringId: Int) {
        UNINITIALIZED(R.string.technical_support_uninitialized_message),
        UNAVAILABLE(R.string.technical_support_unavailable_message)
    }

    /**
     * Failures from the feature-enabled check or from the SDK's start call.
     */
    enum class SupportStartError(val stringId: Int) {
        UNAVAILABLE(R.string.technical_support_unavailable_message),
        UNSUPPORTED(R.string.technical_support_unsupported_message),
        DISABLED(R.string.technical_support_disabled_message),
        OTHER(R.string.technical_support_other_error_message)
    }

    /**
     * Callers tell outcomes apart by subtype. Ok is a single shared instance, and the two error
     * classes wrap the enum that holds the message id.
     */
    sealed class SupportResult {
        object Ok : SupportResult()
        class InitializeError(val error: SupportInitializeError) : SupportResult()
        class StartError(val error: SupportStartError) : SupportResult()
    }

    enum class Feature(val str: String) {
        MENU("menu"),
        PHONE("phone"),
        CHAT("chat"),
        VIDEO("video"),
    }

    fun initialize(app: Application) {
        // Support is only set up on Oreo (API 26) and later
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return
        GarviMexSupport.preInitialize(app)
        GarviMexSupport.initialize(app, APP_NAME, ApplicationData.TECHNICAL_SUPPORT_API_KEY, object : GarviMexSupport.OnInitializationCompleteListener {
            // Runs when the SDK finishes setting up. The result is stored before the feature and
            // hours details are logged.
            override fun onInitializationComplete(isInitialized: Boolean) {
                Log.i(TAG, "initialized: " + if (isInitialized) "yes" else "no")
                initialized = isInitialized
                // This runs even when isInitialized is false, so the SDK is queried after a failed
                // setup too.
                getFeaturesDescription()
            }
        })
    }

    /**
     * Only logs the SDK's feature flags and service hours and changes no state.
     */
    private fun getFeaturesDescription() {
        val features = GarviMexSupport.getFeatures()
        Log.i(TAG, "[call, enabled: ${features.call.isEnabled}] [appCallout, enabled: ${features.appCallout.isEnabled}] [chat, enabled: ${features.chat.isEnabled}] [zaltaRo, enabled: ${features.zaltaRo.isEnabled}]")
        val config = GarviMexSupport.getConfig()
        val hours = config.hours
        Log.i(TAG, "[Time zone: ${hours.timeZone}]")
        Log.i(TAG, "[Unavailable dates: ${hours.datesUnavailable.joinToString(separator = ", ")}]")
        val ranges = mutableListOf<String>()
        for (range in hours.ranges) {
            // Numbers are printed without zero padding. A start time of hour 9 and minute 0
            // appears as "9:0".
            ranges.add("${range.startDay.name} ${range.startTime.hour}:${range.startTime.minute} ~ ${range.endDay.name} ${range.endTime.hour}:${range.endTime.minute}")
        }
        Log.i(TAG, "[Hours: ${ranges.joinToString(separator = ", ")}]")
    }

    /**
     * Only AVAILABLE returns true. Any other state also returns false, and states other than
     * AVAILABLE and UNAVAILABLE are not logged.
     */
    private fun supportAvailable(): Boolean {
        val state = GarviMexSupport.getState()
        when (state) {
            GarviMexSupport.State.AVAILABLE -> Log.i(TAG, "Support is available!")
            GarviMexSupport.State.UNAVAILABLE -> Log.i(TAG, "Support is unavailable")
            else -> {}
        }
        return (state == GarviMexSupport.State.AVAILABLE)
    }

    /**
     * The checks stop at the first failure. For example, if the SDK is initialized but its state
     * is UNAVAILABLE, the result is InitializeError(UNAVAILABLE) whether or not calling is
     * enabled.
     */
    fun startCall(): SupportResult {
        if (!initialized)
            return SupportResult.InitializeError(SupportInitializeError.UNINITIALIZED)
        if (!supportAvailable())
            return SupportResult.InitializeError(SupportInitializeError.UNAVAILABLE)
        if (!GarviMexSupport.getFeatures().call.isEnabled)
            return SupportResult.StartError(SupportStartError.DISABLED)

        // Only the three listed exceptions are mapped to results. Any other exception from start()
        // reaches the caller.
        try {
            GarviMexSupport.getFeatures().call.start()
        }
        catch (e: GarviMexSupport.CallNotSupportedException) {
            Log.e(TAG, "Call not supported")
            return SupportResult.StartError(SupportStartError.UNSUPPORTED)
        }
        catch (e: GarviMexSupport.FeatureDisabledException) {
            Log.e(TAG, "Call disabled")
            // This gives the same DISABLED result as the isEnabled check above, so callers see one
            // outcome for both paths.
            return SupportResult.StartError(SupportStartError.DISABLED)
        }
        catch (e: GarviMexSupport.UnavailableException) {
            Log.e(TAG, "Call unavailable")
            return SupportResult.StartError(SupportStartError.UNAVAILABLE)
        }
        return SupportResult.Ok
    }

    /**
     * Every argument is logged before any check runs, including email, phone and account number.
     */
    fun startChat(activity: FragmentActivity, email: String?, phoneNumber: String?, accountNumber: String?, brand: String?, manufacturer: String?, modelNumber: String?, variationName: String?, category: String?): SupportResult {
        Log.i(TAG, "e-mail: $email, phone number: $phoneNumber, account number: $accountNumber, brand: $brand, manufacturer: $manufacturer, " +
                "model number: $modelNumber, variation name: $variationName, category: $category")
        if (!initialized)
            return SupportResult.InitializeError(SupportInitializeError.UNINITIALIZED)
        if (!supportAvailable())
            return SupportResult.InitializeError(SupportInitializeError.UNAVAILABLE)
        if (!GarviMexSupport.getFeatures().chat.isEnabled)
            return SupportResult.StartError(SupportStartError.DISABLED)

        try {
            // Nullable values are passed to the SDK unchanged.
            GarviMexSupport.getFeatures().chat.start(activity, email, phoneNumber, accountNumber, brand, manufacturer, modelNumber, variationName, category)
        }
        catch (e: GarviMexSupport.ChatException) {
            Log.e(TAG, "Chat exception")
            return SupportResult.StartError(SupportStartError.OTHER)
        }
        catch (e: GarviMexSupport.FeatureDisabledException) {
            Log.e(TAG, "Chat disabled")
            return SupportResult.StartError(SupportStartError.DISABLED)
        }
        catch (e: GarviMexSupport.UnavailableException) {
            Log.e(TAG, "Chat unavailable")
            return SupportResult.StartError(SupportStartError.UNAVAILABLE)
        }
        return SupportResult.Ok
    }

    /**
     * pin defaults to null. Unlike startCall and startChat, this method does not catch
     * UnavailableException, so that exception reaches the caller.
     */
    fun startZaltaRoSession(activity: FragmentActivity, pin: String? = null): SupportResult {
        if (!initialized)
            return SupportResult.InitializeError(SupportInitializeError.UNINITIALIZED)
        if (!supportAvailable())
            return SupportResult.InitializeError(SupportInitializeError.UNAVAILABLE)
        if (!GarviMexSupport.getFeatures().zaltaRo.isEnabled)
            return SupportResult.StartError(SupportStartError.DISABLED)

        try {
            GarviMexSupport.getFeatures().zaltaRo.start(activity, pin)
        }
        catch (e: GarviMexSupport.ZaltaRoException) {
            Log.e(TAG, "ZaltaRo exception")
            return SupportResult.StartError(SupportStartError.OTHER)
        }
        catch (e: GarviMexSupport.FeatureDisabledException) {
            Log.e(TAG, "ZaltaRo disabled")
            return SupportResult.StartError(SupportStartError.DISABLED)
        }
        return SupportResult.Ok
    }

    fun launchAppCallout(): SupportResult {
        if (!initialized)
            return SupportResult.InitializeError(SupportInitializeError.UNINITIALIZED)
        if (!supportAvailable())
            return SupportResult.InitializeError(SupportInitializeError.UNAVAILABLE)
        if (!GarviMexSupport.getFeatures().appCallout.isEnabled)
            return SupportResult.StartError(SupportStartError.DISABLED)

        // The appName read is inside the try block, so an AppCalloutException thrown while reading
        // it is mapped to OTHER, the same as one thrown by launch().
        try {
            val appName = GarviMexSupport.getFeatures().appCallout.appName
            Log.i(TAG, "AppCallout name: $appName")
            GarviMexSupport.getFeatures().appCallout.launch()
        }
        catch (e: GarviMexSupport.AppCalloutException) {
            Log.e(TAG, "AppCallout exception")
            return SupportResult.StartError(SupportStartError.OTHER)
        }
        catch (e: GarviMexSupport.FeatureDisabledException) {
            Log.e(TAG, "AppCallout disabled")
            return SupportResult.StartError(SupportStartError.DISABLED)
        }
        return SupportResult.Ok
    }
}
