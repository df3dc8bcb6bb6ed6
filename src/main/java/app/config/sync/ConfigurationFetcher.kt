/*
 * Suspending lookup of the configuration for a key at a given time; the result may be null.
 */
package app.config.sync

import com.garvimex.sdk.support.core.configuration.Configuration
import java.time.ZonedDateTime

interface ConfigurationFetcher {
    suspend fun getConfiguration(key: String, time: ZonedDateTime): Configuration?
}
