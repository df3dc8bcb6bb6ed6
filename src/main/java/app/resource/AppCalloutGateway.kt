package app.resource

interface AppCalloutGateway {
    /**
     * Opens the url, returning false when no installed app handles it.
     */
    fun open(url: String): Boolean
}
