// Stand-in for Firebase Remote Config, which is not served here. There is no console: the values
// a fetch brings are those a test put with putServerValues; the app ships none.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig private constructor() {
    private val serverValues = HashMap<String, String>()
    private val activeValues = HashMap<String, String>()

    /** Test-only: the values the console holds for the next fetch. */
    fun putServerValues(values: Map<String, String>) {
        serverValues.clear()
        serverValues.putAll(values)
    }

    /**
     * Copies at once and returns nothing, whereas the library fetches asynchronously and returns a
     * Task.
     */
    fun fetchAndActivate() {
        activeValues.clear()
        activeValues.putAll(serverValues)
    }

    fun getString(key: String) = activeValues[key] ?: ""

    companion object {
        private val instance = FirebaseRemoteConfig()

        fun getInstance() = instance
    }
}
