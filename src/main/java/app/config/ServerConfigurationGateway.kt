/*
 * Fetches a configuration from the server by key and, only when the fetch succeeds, records the
 * given time as the last fetch time.
 */
package app.config

import app.prefs.AppStorage
import app.prefs.PersistenceGateway
import com.garvimex.sdk.support.core.configuration.Configuration
import com.garvimex.sdk.support.core.configuration.gateways.Server
import java.time.ZonedDateTime

class ServerConfigurationGateway(server: Server, persistenceGateway: AppStorage): ServerGateway {

    private val server = server
    private val persistence: PersistenceGateway = persistenceGateway

    override suspend fun fetchConfiguration(key :String, time: ZonedDateTime): Configuration? {

        val configuration = try {
            server.getConfiguration(key)
        } catch (error: Exception) {
            return null // Return null but don't update timestamp
        }

        // If writing the fetch timestamp throws, the fetched configuration is dropped and null is
        // returned.
        return try {
            persistence.writePreference("time_of_last_configuration_fetch", time.toString())
            configuration
        } catch (error: Exception) {
            null
        }

    }

}
