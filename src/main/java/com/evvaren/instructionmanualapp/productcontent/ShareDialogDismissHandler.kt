/*
 * A stateless click handler that dismisses the alert, whatever button id it receives.
 */
package com.evvaren.instructionmanualapp.productcontent

import com.evvaren.instructionmanualapp.common.AlertDialogFragment

internal object ShareDialogDismissHandler : Function2<AlertDialogFragment, Int, Unit> {

    override fun invoke(alert: AlertDialogFragment, i: Int) {
        alert.dismiss()
    }
}
