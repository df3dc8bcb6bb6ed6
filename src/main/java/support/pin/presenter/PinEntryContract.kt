package support.pin.presenter

import app.remote.ShareType

/**
 * The PIN entry screen's user actions, handled by PinEntryPresenter.
 */
interface PinEntryContract {
    /** The terms link in the consent dialog was tapped. */
    fun onTermsLinkTapped()
    fun agreeSession()
    fun disagreeSession()
    fun cancelSession()
    fun confirmPin(sessionType: ShareType, pin: String)
    fun submitPin(pin: String)
    fun selectSessionType(sessionType: ShareType)
}
