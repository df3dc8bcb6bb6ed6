package app.ui.pinentry

import support.pin.state.PinEntryViewState

/**
 * What PinEntryPresenter shows on the PIN entry screen.
 */
interface PinView {
    fun setPinText(pin: String)
    fun showViewState(viewState: PinEntryViewState)
    fun showPinError(errorMessage: String)
    fun showErrorDialog(errorMessage: String)
    fun hideToolbar()
    fun dismissTermsDialog()
}
