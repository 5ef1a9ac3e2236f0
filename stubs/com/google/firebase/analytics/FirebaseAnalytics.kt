// Stand-in for Firebase Analytics, which is not served here: each event goes to the log
// (tag FirebaseAnalytics), so a run can read which events the app logged.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    /**
     * Drops params, which the library sends with the event.
     */
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", name)
    }

    companion object {
        fun getInstance(context: Context) = FirebaseAnalytics()
    }
}
