/*
 * Local store for the configuration: load gives the cached copy or null, and save keeps one
 * together with a timestamp.
 */
package app.config

import com.garvimex.sdk.support.core.configuration.Configuration
import support.config.cache.CachedConfiguration
import java.time.ZonedDateTime

interface CacheGateway {
    fun loadConfiguration(): CachedConfiguration?
    fun saveConfiguration(configuration: Configuration, time: ZonedDateTime)
}
