/*
 * Declares the session controls: connect, disconnect, pause, resume and flash. A holder keeps one
 * process-wide ZaltaRoSessionManager. initialize must run before getInstance, which throws
 * IllegalStateException until then.
 */
package app.init

import android.app.Application

import app.remote.ShareType

import app.notification.ChannelCreator

import com.mivilin.rescuesdk.api.RescueSDK
import com.mivilin.rescuesdk.api.session.SessionFactory

interface ZaltaRoManager {
    fun connect(zaltaRoType: ShareType, pinCode: String)
    fun disconnect()
    fun pause()
    fun resume()
    fun flashOn()
    fun flashOff()

    object ZaltaRoManagerHolder {
        private var instance: ZaltaRoSessionManager? = null

        internal fun getInstance(): ZaltaRoSessionManager {
            return instance ?: throw IllegalStateException("Remote support session manager must be initialized")
        }

        fun initialize(
            app: Application,
            appName: String,
            apiKey: String,
            termsOfServiceUrl: String
        ) {
            // Later calls are ignored, so the app, name, key and URL from the first call stay in
            // force.
            if (instance != null) {
                return
            }
            // This is a lambda rather than a single factory, so the manager can get a new
            // SessionFactory on each connect.
            val sessionFactory = { SessionFactory.newInstance() }
            val notificationsGateway = ChannelCreator.ChannelCreatorFactory.create(app)
            instance = ZaltaRoSessionManager(
                app,
                sessionFactory,
                notificationsGateway,
                appName,
                apiKey,
                termsOfServiceUrl)
        }

        fun initLifecycleReporter(app: Application) {
            RescueSDK.initializeLifecycleReporter(app)
        }
    }
}
