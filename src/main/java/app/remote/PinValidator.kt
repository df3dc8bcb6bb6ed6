/*
 * Accepts exactly six ASCII digits: "042917" passes, while "42917" fails.
 */
package app.remote

internal object PinValidator {
    fun isValidPin(pin: String)=  pin.length == 6 && pin.matches(Regex("[0-9]+"))
}
