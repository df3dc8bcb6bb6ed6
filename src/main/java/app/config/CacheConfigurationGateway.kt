/*
 * Stores one configuration as JSON together with the time it was saved, and reads both back as a
 * single cached record. Saving encodes through the adapter and then writes a timestamp preference.
 * Loading returns a record only when both parts are present and decodable, and null otherwise.
 */
package app.config

import app.prefs.AppStorage
import app.prefs.PersistenceGateway
import com.garvimex.sdk.support.core.configuration.Configuration
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import support.config.cache.CachedConfiguration
import java.time.ZonedDateTime
import java.time.format.DateTimeParseException

class CacheConfigurationGateway(persistenceGateway: AppStorage, jsonAdapter: JsonAdapter<Configuration>): CacheGateway {

    private val persistence: PersistenceGateway = persistenceGateway
    private val configurationAdapter = jsonAdapter

    override fun loadConfiguration(): CachedConfiguration? {

        // Malformed JSON, JSON that does not fit the configuration shape, and an unparseable
        // timestamp all return null; other exception types are not caught here.
        return try {

            val configuration = persistence.readConfiguration()?.let {
                configurationAdapter.fromJson(it)
            } ?: return null

            // The text was written by saveConfiguration with ZonedDateTime.toString(), which
            // ZonedDateTime.parse reads back, zone included.
            val time = persistence.readPreference("time_of_last_configuration_save")?.let {
                ZonedDateTime.parse(it)
            } ?: return null

            CachedConfiguration(configuration, time)

        } catch (error: JsonEncodingException) {
            null
        } catch (error: JsonDataException) {
            null
        } catch (error: DateTimeParseException) {
            null
        }

    }

    override fun saveConfiguration(configuration: Configuration, time: ZonedDateTime) {

        return try {
            val json: String = configurationAdapter.toJson(configuration)
            // The configuration is written before the timestamp; if encoding throws, neither is
            // written.
            persistence.writeConfiguration(json)
            persistence.writePreference("time_of_last_configuration_save", time.toString())
        } catch (error: JsonEncodingException) {
        } catch (error: JsonDataException) {
        }

    }

}
