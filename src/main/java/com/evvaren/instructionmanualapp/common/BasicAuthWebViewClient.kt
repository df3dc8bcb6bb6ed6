package com.evvaren.instructionmanualapp.common

import android.net.Uri
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evvaren.instructionmanualapp.ApplicationData

open class BasicAuthWebViewClient : WebViewClient() {
    /**
     * Uses the stored credentials only when the host matches the host of the server root URL and both
     * username and password are set. Otherwise the default handling applies, which cancels the
     * request.
     */
    override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
        // Handling HttpAuth.
        if (host.isNotBlank() && Uri.parse(ApplicationData.serverRootURL()).host.equals(host, ignoreCase = true) && (ApplicationData.AUTHENTICATION_USERNAME != null) && (ApplicationData.AUTHENTICATION_PASSWORD != null)) {
            handler.proceed(ApplicationData.AUTHENTICATION_USERNAME, ApplicationData.AUTHENTICATION_PASSWORD)
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm)
        }
    }


}
