/*
 * Contract for pulling the digits out of a phone number string.
 */
package app.phone

interface PhoneNumberFilter {
    fun extractDigits(phoneNumber: String): String
}
