/*
 * Persists string preferences in a private SharedPreferences file, and stores one JSON
 * configuration text in a file under the app's internal files directory.
 */
package app.prefs

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.IOException

class AppStorage(private val app: Application) : PersistenceGateway {

    private val preferences: SharedPreferences =
        app.getSharedPreferences("com.garvimex.sdk.support.preferences", Context.MODE_PRIVATE)

    override fun readPreference(key: String): String? {
        return preferences.getString(key, null)
    }

    override fun readConfiguration(): String? {
        return try {
            // The directory is created on demand. A missing configuration file makes readText
            // throw an IOException, which is returned as null.
            val configDir = File(app.filesDir, "com.garvimex.sdk.support")
            if (!configDir.exists()) {
                configDir.mkdir()
            }
            val configFile = File(configDir, "configuration.json")
            configFile.readText()
        } catch (e: IOException) {
            null
        }
    }

    override fun writeConfiguration(data: String) {
        try {
            val configDir = File(app.filesDir, "com.garvimex.sdk.support")
            if (!configDir.exists()) {
                configDir.mkdir()
            }
            // The whole file is overwritten, and any IOException is swallowed, so callers get no
            // failure signal.
            File(configDir, "configuration.json").writeText(data)
        } catch (ex: IOException) {
            // Ignore
        }
    }

    override fun writePreference(key: String, value: String) {
        // apply() commits asynchronously, so the write may not be on disk when this returns.
        preferences.edit().putString(key, value).apply()
    }
}
