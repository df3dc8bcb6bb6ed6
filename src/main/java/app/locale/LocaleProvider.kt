/*
 * Declares a source of the device country code, and a factory that picks the locale-list reader on
 * Android N and newer and the single-locale reader otherwise.
 */
package app.locale

import android.app.Application
import android.os.Build

interface LocaleProvider {
  fun getCountryCode(): String

  object LocaleProviderFactory {
    @Suppress("DEPRECATION")
    fun create(app: Application): LocaleProvider = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      NougatLocaleProvider(app)
    } else {
      LegacyLocaleProvider(app)
    }
  }

}
