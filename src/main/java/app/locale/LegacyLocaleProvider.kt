/*
 * Reads the country code from the single deprecated configuration locale; the factory uses it
 * below Android N.
 */
package app.locale

import android.app.Application

class LegacyLocaleProvider(private val app: Application) : LocaleProvider {
  override fun getCountryCode(): String {
    @Suppress("DEPRECATION")
    return app.resources.configuration.locale.country
  }
}
