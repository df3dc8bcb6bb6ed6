/*
 * Device-side hook that places a call to the given phone number.
 */
package app.device

interface CallGateway {
    fun call(phoneNumber: String)
}
