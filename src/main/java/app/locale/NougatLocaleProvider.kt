/*
 * Returns the country of the first configured locale, falling back to "US" when the locale list is
 * empty and index 0 throws.
 */
package app.locale

import android.app.Application

class NougatLocaleProvider(private val app: Application): LocaleProvider {
  override fun getCountryCode(): String {
    var result: String
    try {
      result = app.resources.configuration.locales[0].country
    } catch (exception: ArrayIndexOutOfBoundsException) {
      result = "US"
    }
    return result
  }
}
