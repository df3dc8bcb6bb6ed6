/*
 * Key-value preference storage plus a single slot holding the configuration as a string.
 */
package app.prefs

interface PersistenceGateway {
    fun readPreference(key: String): String?
    fun writePreference(key: String, value: String)
    fun readConfiguration(): String?
    fun writeConfiguration(data: String)
}
