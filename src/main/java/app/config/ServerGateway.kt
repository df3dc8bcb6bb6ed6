/*
 * Remote source of the configuration for a key; suspends while fetching and may yield null.
 */
package app.config

import com.garvimex.sdk.support.core.configuration.Configuration
import java.time.ZonedDateTime

interface ServerGateway {
    suspend fun fetchConfiguration(key: String, time: ZonedDateTime): Configuration?
}
