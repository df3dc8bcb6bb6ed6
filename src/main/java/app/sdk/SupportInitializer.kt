/*
 * Builds the support SDK's configuration and feature set once, from a remote configuration fetched
 * by API key. initialize launches a coroutine on the given dispatcher and holds a mutex for the
 * whole run, so concurrent calls run one after another. A later call that finds config and
 * featureSet both set reports success without fetching again. Each section present in the fetched
 * configuration yields a gated or enabled feature wired to its gateway, and each missing section
 * yields the matching fallback feature. The volatile config and featureSet fields hold the shared
 * result that other threads read.
 */
package app.sdk

import android.app.Application
import app.call.CallFeatureImpl
import app.call.GatedCallFeature
import app.callout.AppCalloutFeatureImpl
import app.callout.GatedAppCalloutFeature
import app.chat.DisabledChatFeature
import app.chat.EnabledChatFeature
import app.config.sync.ConfigurationFetcher
import app.config.sync.ConfigurationRepository
import app.device.CallGateway
import app.device.PhoneDialer
import app.hours.HoursAvailability
import app.init.ActivityLauncher
import app.init.ZaltaRoLauncher
import app.init.ZaltaRoManager
import app.phone.PhoneNumberDigitsFilter
import app.phone.PhoneNumberFilter
import app.remote.DisabledZaltaRoFeature
import app.remote.EnabledZaltaRoFeature
import app.resource.AppCalloutGateway
import app.resource.ResourceProvider
import app.system.ChatGateway
import app.system.SalesforceChatGateway
import com.garvimex.sdk.support.GarviMexSupport
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.time.ZonedDateTime

internal class SupportInitializer(
    private val application: Application,
    configurationFetcher: ConfigurationRepository,
    callGateway: PhoneDialer,
    chatGateway: SalesforceChatGateway,
    phoneNumberSanitizer: PhoneNumberDigitsFilter,
    zaltaRoGateway: ZaltaRoLauncher,
    appCalloutGateway: ResourceProvider,
    dispatcher: MainCoroutineDispatcher,
) {
    /**
     * The constructor takes concrete implementations, and these fields keep them typed as their
     * interfaces, so the rest of the class uses only interface members.
     */
    private val configurationFetcher: ConfigurationFetcher = configurationFetcher
    private val callGateway: CallGateway = callGateway
    private val chatGateway: ChatGateway = chatGateway
    private val phoneNumberSanitizer: PhoneNumberFilter = phoneNumberSanitizer
    private val zaltaRoGateway: ActivityLauncher = zaltaRoGateway
    private val appCalloutGateway: AppCalloutGateway = appCalloutGateway
    private val dispatcher: CoroutineDispatcher = dispatcher
    /**
     * Serializes whole initialize runs, including the suspending fetch; withLock suspends rather
     * than blocking the dispatcher thread.
     */
    private val mutex = Mutex()
    @Volatile
    var config: GarviMexSupport.Config? = null
    @Volatile
    var featureSet: GarviMexSupport.FeatureSet? = null

    fun initialize(appName: String, apiKey: String, listener: GarviMexSupport.OnInitializationCompleteListener) {
        CoroutineScope(dispatcher).launch {
            mutex.withLock {
                // Both fields must be set, because config is written before featureSet, so config
                // alone does not mean a finished run. A failed fetch leaves both null, so the next
                // call fetches again.
                if (config != null && featureSet != null) {
                    listener.onInitializationComplete(true)
                    return@launch
                }

                // The current time is passed along with the key. A null result reports false
                // before any field is written.
                val configuration = configurationFetcher.getConfiguration(apiKey, ZonedDateTime.now())
                if (configuration == null) {
                    listener.onInitializationComplete(false)
                    return@launch
                }

                config = GarviMexSupport.Config(configuration.hours)
                // Each feature follows the same pattern: a present section gives the gated or
                // enabled type and a null section gives the fallback. Call and chat both check
                // availability against the same hours stored in config.
                val call = configuration.call?.let { GatedCallFeature(HoursAvailability(configuration.hours), callGateway, it.phoneNumber) } ?: CallFeatureImpl()
                val chat = configuration.chat?.let {
                    EnabledChatFeature(
                        stateEvaluator = HoursAvailability(configuration.hours),
                        chatGateway = chatGateway,
                        phoneNumberSanitizer = phoneNumberSanitizer,
                        buttonId = it.buttonId,
                        deploymentId = it.deploymentId,
                        liveAgentPod = it.liveAgentPod,
                        organizationId = it.organizationId,
                        recordTypeId = it.recordTypeId,
                        personRecordTypeId = it.personRecordTypeId,
                        lineOfBusiness = it.lineOfBusiness,
                    )
                } ?: DisabledChatFeature()
                // The ZaltaRoManager holder is initialized only when this section exists, and
                // before the enabled feature is built.
                val zaltaRo = configuration.zaltaRo?.let {
                    ZaltaRoManager.ZaltaRoManagerHolder.initialize(application, appName, it.lmiApiKey, it.termsOfServiceUrl)
                    EnabledZaltaRoFeature(zaltaRoGateway)
                } ?: DisabledZaltaRoFeature()
                val appCallout = configuration.appCallout?.let { GatedAppCalloutFeature(appCalloutGateway, it.appName, it.appUrl, it.appStoreUrl) } ?: AppCalloutFeatureImpl()

                // Assigned last, so the early-success check above passes only once every feature
                // exists.
                featureSet = GarviMexSupport.FeatureSet(
                    call,
                    chat,
                    zaltaRo,
                    appCallout,
                )
                listener.onInitializationComplete(true)
            }
        }
    }
}
