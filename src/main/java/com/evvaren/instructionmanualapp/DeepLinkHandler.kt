/*
 * Holds one deep-link Uri in a process-wide singleton until it is consumed; popPendingUrl returns
 * it and clears it, so it is handled only once.
 */
package com.evvaren.instructionmanualapp

import android.net.Uri

object DeepLinkHandler {
    private var pendingUrl: Uri? = null

    fun getPendingUrl(): Uri? {
        return pendingUrl
    }

    fun hasPendingUrl(): Boolean {
        return pendingUrl != null
    }

    fun setPendingUrl(url: Uri) {
        pendingUrl = url
    }

    fun popPendingUrl(): Uri? {
        val result = pendingUrl
        pendingUrl = null
        return result
    }
}
