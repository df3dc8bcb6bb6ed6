package com.garvimex.sdk.support

import android.app.Activity
import android.app.Application
import app.call.CallFeatureImpl
import app.callout.AppCalloutFeatureImpl
import app.chat.DisabledChatFeature
import app.config.CacheConfigurationGateway
import app.config.MoshiProvider
import app.config.ServerConfigurationGateway
import app.config.sync.ConfigurationRepository
import app.device.PhoneDialer
import app.hours.HoursAvailability
import app.init.ZaltaRoLauncher
import app.init.ZaltaRoManager
import app.locale.LocaleProvider
import app.phone.PhoneNumberDigitsFilter
import app.prefs.AppStorage
import app.remote.DisabledZaltaRoFeature
import app.resource.ResourceProvider
import app.sdk.SupportInitializer
import app.system.SalesforceChatGateway
import com.garvimex.sdk.support.core.configuration.Configuration
import com.garvimex.sdk.support.core.configuration.gateways.Server
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

@Suppress("UNUSED")
abstract class GarviMexSupport {

    companion object {

        /**
         * Writes happen only inside the synchronized initialize. Volatile makes the assigned
         * instance visible to threads reading it.
         */
        @Volatile
        private var instance: SupportInitializer? = null

        const val ACTION_EVENT = "com.garvimex.sdk.support.ACTION_EVENT"

        const val EXTRA_EVENT = "com.garvimex.sdk.support.EXTRA_EVENT"

        /**
         * Sets up the SDK.
         *
         * It is safe to call this function multiple times: only the first call builds the SDK instance, and every call passes the AppName and API key on to it.
         */
        @JvmStatic
        @Synchronized
        fun initialize(
            app: Application,
            appName: String,
            apiKey: String,
            onInitializationCompleteListener: OnInitializationCompleteListener,
        ) {

            // Only the first call builds the instance, so the Application passed on later calls is
            // never used. Every call, including the first, still forwards appName, apiKey and the
            // listener below.
            if (instance == null) {
                val server: Server = Retrofit.Builder()
                    .baseUrl(app.getString(R.string.pocket_geek_support_server_url))
                    .addConverterFactory(MoshiConverterFactory.create(MoshiProvider.getMoshi()))
                    .build()
                    .create(Server::class.java)
                val storage = AppStorage(app)
                val gateway = ServerConfigurationGateway(server, storage)
                // The cache gateway stores and reads Configuration through this Moshi adapter.
                val configurationJsonAdapter = MoshiProvider.getMoshi().adapter(Configuration::class.java)
                val cacheGateway = CacheConfigurationGateway(storage, configurationJsonAdapter)
                // The repository gets both the network gateway and the cache gateway.
                val repository = ConfigurationRepository(gateway, cacheGateway)
                val phoneDialer = PhoneDialer(app)
                val salesforceChatGateway = SalesforceChatGateway(app)
                val localeProvider = LocaleProvider.LocaleProviderFactory.create(app)
                val phoneNumberUtil = PhoneNumberUtil.createInstance(app)
                val phoneNumberFormatter = PhoneNumberDigitsFilter(localeProvider, phoneNumberUtil)
                val zaltaRoLauncher = ZaltaRoLauncher()
                val resourceProvider = ResourceProvider(app)
                // Coroutines dispatched here run on the Android main thread.
                val dispatcher = Dispatchers.Main

                instance = SupportInitializer(
                    application = app,
                    configurationFetcher = repository,
                    callGateway = phoneDialer,
                    chatGateway = salesforceChatGateway,
                    phoneNumberSanitizer = phoneNumberFormatter,
                    zaltaRoGateway = zaltaRoLauncher,
                    appCalloutGateway = resourceProvider,
                    dispatcher = dispatcher,
                )
            }

            instance?.initialize(appName, apiKey, onInitializationCompleteListener)
        }

        /**
         * Initializes observers for support related events.
         */
        @JvmStatic
        @Synchronized
        fun preInitialize(app: Application) {
            // This does not touch the instance, so it can run before or without initialize.
            ZaltaRoManager.ZaltaRoManagerHolder.initLifecycleReporter(app)
        }

        /**
         * Gets the config for the given account and app, or a default one without hours when none is available.
         * A config being returned is not an indication the SDK is ready - for that please see GarviMexSupport.State.
         */
        @JvmStatic
        // Synchronized on the same lock as initialize, so a read waits while an initialize call is running.
        @Synchronized
        fun getConfig(): Config {
                // Before initialization this falls back to a config with no hours ranges and no
                // unavailable dates, rather than null.
                return instance?.config ?: Config(
                    Hours(
                        timeZone = "America/New_York",
                        ranges = listOf(),
                        datesUnavailable = listOf(),
                    ),
                )
            }

        /**
         * Gets the state of the SDK.
         * @return the current state of the SDK (available or unavailable)
         */
        @JvmStatic
        @Synchronized
        fun getState(): State {

                // This is worked out again on every read against the current time, so it can
                // change between reads. It is UNAVAILABLE when there is no instance or no config.
                return instance?.config?.let { config ->
                    val hoursAvailability = HoursAvailability(config.hours)
                    hoursAvailability.availabilityAt(ZonedDateTime.now())
                } ?: State.UNAVAILABLE
            }

        /**
         * Gets the set of features, or a default set when the SDK is not initialized.
         * @return immutable set of feature enablements.
         */
        @JvmStatic
        @Synchronized
        fun getFeatures(): FeatureSet {
                // Before initialization, chat and remote support are the disabled variants. Each
                // read builds new feature objects, so they are not shared between callers.
                return instance?.featureSet ?: FeatureSet(CallFeatureImpl(), DisabledChatFeature(), DisabledZaltaRoFeature(), AppCalloutFeatureImpl())
            }
    }

    interface OnInitializationCompleteListener {
        fun onInitializationComplete(isInitialized: Boolean)
    }

    /**
     * For example, "Chat" gives the message "Chat feature is disabled".
     */
    class FeatureDisabledException(feature: String): Exception("$feature feature is disabled")

    /**
     * This extends UnsupportedOperationException, which is unchecked for Java callers even though
     * start declares it.
     */
    class CallNotSupportedException: UnsupportedOperationException()

    data class Config(
        val hours: Hours,
    )

    data class Hours(
        val timeZone: String,
        val ranges: List<HoursRange>,
        val datesUnavailable: List<String>,
    )

    data class HoursRange(
        val startDay: Day,
        val startTime: Time,
        val endDay: Day,
        val endTime: Time,
    )

    /**
     * Nothing here range-checks hour, minute or second.
     */
    data class Time(
        val hour: Int,
        val minute: Int,
        val second: Int,
    )

    enum class State {
        AVAILABLE,
        UNAVAILABLE,
    }

    /**
     * SUNDAY has ordinal 0 here, while java.time.DayOfWeek numbers MONDAY as 1. Converting between
     * the two by position shifts days.
     */
    enum class Day {
        SUNDAY,
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY,
    }

    /**
     * This is how you know whether the specified feature is enabled or not and perform corresponding actions.
     */
    data class FeatureSet(
        val call: CallFeature,
        val chat: ChatFeature,
        val zaltaRo: ZaltaRoFeature,
        val appCallout: AppCalloutFeature,
    )

    interface CallFeature {

        /**
         * Indicates whether this feature is enabled.
         */
        val isEnabled: Boolean

        /**
         * Starts the call action.
         */
        @Throws(
            FeatureDisabledException::class,
            CallNotSupportedException::class,
            UnavailableException::class,
        )
        fun start()
    }

    class ChatException : Exception()

    interface ChatFeature {

        /**
         * Indicates whether this feature is enabled.
         */
        val isEnabled: Boolean

        /**
         * Starts the chat action.
         */
        @Throws(
            FeatureDisabledException::class,
            ChatException::class,
            UnavailableException::class,
        )
        /**
         * Kotlin default arguments do not reach Java without JvmOverloads, so Java callers must
         * pass all nine arguments.
         */
        fun start(
            activity: Activity,
            email: String? = null,
            phoneNumber: String? = null,
            accountNumber: String? = null,
            customerBrand: String? = null,
            customerManufacturer: String? = null,
            customerModelNumber: String? = null,
            customerVariationName: String? = null,
            customerCategory: String? = null,
        )
    }

    class ZaltaRoException : Exception()

    interface ZaltaRoFeature {

        /**
         * Indicates whether this feature is enabled.
         */
        val isEnabled: Boolean

        /**
         * Starts a remote support session, optionally with a pin.
         */
        @Throws(
            FeatureDisabledException::class,
            ZaltaRoException::class,
        )
        fun start(activity: Activity, pin: String? = null)
    }

    class AppCalloutException : Exception()

    interface AppCalloutFeature {

        /**
         * Indicates whether this feature is enabled.
         */
        val isEnabled: Boolean

        /**
         * The getter itself may throw. get:Throws puts the checked exception on the Java getter
         * method.
         */
        @get:Throws(FeatureDisabledException::class)
        val appName: String

        @Throws(
            FeatureDisabledException::class,
            AppCalloutException::class,
        )
        fun launch()
    }

    class UnavailableException : Exception()
}
