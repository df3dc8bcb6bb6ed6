package app.session.ui2

/**
 * The screen-share session screen's taps.
 */
internal interface SessionViewObserver {
    var endButtonTapsObserver: (() -> Unit)?
    var cancelButtonTapsObserver: (() -> Unit)?
    var errorOkayTapsObserver: (() -> Unit)?
}
