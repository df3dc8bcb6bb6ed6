/*
 * Pairs a configuration with the zoned time stamped on it.
 */
package support.config.cache

import com.garvimex.sdk.support.core.configuration.Configuration
import java.time.ZonedDateTime

data class CachedConfiguration(val configuration: Configuration, val timestamp: ZonedDateTime)
