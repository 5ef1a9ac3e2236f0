/*
 * A lazily created singleton holding the Firebase Remote Config instance. Creating it starts one
 * fetchAndActivate. That call is asynchronous, so values read right after getInstance may still be
 * defaults or earlier activated values until the fetch completes.
 */
package com.ixvator.finddirection.helper

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Holds the remote config, fetched and activated once when the helper is made.
 */
class RemoteFirebaseHelpers private constructor() {
    val config: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    init {
        config.fetchAndActivate()
    }

    companion object {
        private var instance: RemoteFirebaseHelpers? = null

        fun getInstance(): RemoteFirebaseHelpers {
            if (instance == null) {
                instance = RemoteFirebaseHelpers()
            }
            return instance!!
        }
    }
}
