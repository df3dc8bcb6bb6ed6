/*
 * Reduces a phone number to its digits. It first tries to parse the number with the locale
 * provider's country code and keep only the national number. If parsing fails, it falls back to
 * the raw input.
 */
package app.phone

import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import app.locale.LocaleProvider

class PhoneNumberDigitsFilter(
    private val regionGateway: LocaleProvider,
    private val phoneNumberUtil: PhoneNumberUtil,
) : PhoneNumberFilter {

    override fun extractDigits(phoneNumber: String): String {
        var number = phoneNumber
        try {
            number = phoneNumberUtil.parse(phoneNumber, regionGateway.getCountryCode()).nationalNumber.toString()
        } catch (ignored: NumberParseException) {
            // Unparseable numbers are filtered as given
        }
        val builder = StringBuilder()
        // Every non-digit character, such as a plus sign, space or dash, is dropped, so an empty
        // input gives an empty string.
        for (char in number) {
            if (char.isDigit()) {
                builder.append(char)
            }
        }
        return builder.toString()
    }

}
