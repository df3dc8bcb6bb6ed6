/*
 * Holds PIN screen state; a null field means no value was given.
 */
package support.pin.state

data class PinEntryViewState(val isPinValid: Boolean? = null, val errorMessage: String? = null)
