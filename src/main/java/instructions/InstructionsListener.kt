package instructions

/**
 * The camera pre-screen's taps and dialog dismissals.
 */
internal interface InstructionsListener {
    var startButtonTapsObserver: (() -> Unit)?
    var settingsButtonTapsObserver: (() -> Unit)?
    var dialogDismissalsObserver: (() -> Unit)?
}
