/*
 * Returns the cached configuration while it is less than a day old; otherwise it fetches from the
 * server and caches a non-null result under the same time.
 */
package app.config.sync

import app.config.CacheConfigurationGateway
import app.config.CacheGateway
import app.config.ServerConfigurationGateway
import app.config.ServerGateway
import com.garvimex.sdk.support.core.configuration.Configuration
import java.time.ZonedDateTime

class ConfigurationRepository(
    serverConfigurationGateway: ServerConfigurationGateway,
    cacheConfigurationGateway: CacheConfigurationGateway
): ConfigurationFetcher {
    private val serverGateway: ServerGateway = serverConfigurationGateway
    private val cacheGateway: CacheGateway = cacheConfigurationGateway

    override suspend fun getConfiguration(key: String, time: ZonedDateTime): Configuration? {

        val cachedConfiguration = cacheGateway.loadConfiguration()

        // Fresh means saved strictly after time minus one day: for 10:00 on day 2, a save at 11:00
        // on day 1 is used, but one at exactly 10:00 on day 1 is refetched.
        if (cachedConfiguration != null && cachedConfiguration.timestamp.isAfter(time.minusDays(1))) {
            return cachedConfiguration.configuration
        }

        // A stale cache is never a fallback: a failed fetch returns null and leaves the old entry
        // stored.
        val newConfiguration = serverGateway.fetchConfiguration(key, time)
        newConfiguration?.let {
            cacheGateway.saveConfiguration(it, time)
        }

        return newConfiguration

    }

}
