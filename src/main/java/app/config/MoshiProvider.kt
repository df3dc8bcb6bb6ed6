/*
 * Builds one process-wide Moshi instance and hands it out through getMoshi. It registers the SDK's
 * adapters for configuration, opening hours, events, permissions and remote-session values.
 * @JvmStatic makes getMoshi callable from Java as a static method rather than through INSTANCE.
 */
package app.config

import com.garvimex.sdk.support.core.configuration.gateways.AppCalloutConfigurationJsonAdapter
import com.garvimex.sdk.support.core.configuration.gateways.CallConfigurationJsonAdapter
import com.garvimex.sdk.support.core.configuration.gateways.ChatConfigurationJsonAdapter
import com.garvimex.sdk.support.core.configuration.gateways.DayJsonAdapter
import com.garvimex.sdk.support.core.configuration.gateways.HoursJsonAdapter
import com.garvimex.sdk.support.core.configuration.gateways.HoursRangeJsonAdapter
import com.garvimex.sdk.support.core.configuration.gateways.TimeJsonAdapter
import com.garvimex.sdk.support.core.configuration.gateways.ZaltaRoConfigurationJsonAdapter
import com.garvimex.sdk.support.core.events.EventJsonAdapter
import com.garvimex.sdk.support.core.permissions.gateways.PermissionStateJsonAdapter
import com.garvimex.sdk.support.remote.FlashlightActionJsonAdapter
import com.garvimex.sdk.support.remote.TermsOfServiceActionJsonAdapter
import com.garvimex.sdk.support.remote.ZaltaRoStateChangeInitiatorJsonAdapter
import com.garvimex.sdk.support.remote.businessLogic.RemoteSessionTypeJsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * One Moshi with the SDK's JSON adapters. The Kotlin reflection factory comes last, for the plain
 * wire classes that have no adapter of their own.
 */
object MoshiProvider {
    /**
     * Moshi consults adapters in the order they were added, so these explicit adapters take
     * precedence. addLast puts KotlinJsonAdapterFactory after every add, so reflection handles
     * only types that none of them claims. The instance is built once, when the object is first
     * touched, and is then shared by every caller.
     */
    private val moshi: Moshi = Moshi.Builder()
        .add(CallConfigurationJsonAdapter())
        .add(ChatConfigurationJsonAdapter())
        .add(ZaltaRoConfigurationJsonAdapter())
        .add(AppCalloutConfigurationJsonAdapter())
        .add(HoursJsonAdapter())
        .add(HoursRangeJsonAdapter())
        .add(DayJsonAdapter())
        .add(TimeJsonAdapter())
        .add(EventJsonAdapter())
        .add(PermissionStateJsonAdapter())
        .add(FlashlightActionJsonAdapter())
        .add(TermsOfServiceActionJsonAdapter())
        .add(ZaltaRoStateChangeInitiatorJsonAdapter())
        .add(RemoteSessionTypeJsonAdapter())
        .addLast(KotlinJsonAdapterFactory())
        .build()

    @JvmStatic
    fun getMoshi(): Moshi = moshi
}
