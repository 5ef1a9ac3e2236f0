/*
 * Static wrappers over one private SharedPreferences file, plus an analytics event logger. Every
 * call looks the file up by name through the given context. Writes use apply, so a value reads
 * back at once from memory while the disk write finishes in the background.
 */
package com.ixvator.finddirection.helper

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The app's stored values (launch count, STATUS, IS_FREE, IS_RATE) and its analytics events.
 */
class ShareHelper {
    companion object {
        private const val PREFERENCES_NAME = "find_direction"

        private fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

        /**
         * A missing key yields the caller's default.
         */
        fun getIntValue(key: String, context: Context, defaultValue: Int): Int =
            preferences(context).getInt(key, defaultValue)

        fun putIntValue(key: String, value: Int, context: Context) =
            preferences(context).edit().putInt(key, value).apply()

        /**
         * A missing key reads as false.
         */
        fun getBooleanValue(key: String, context: Context): Boolean =
            preferences(context).getBoolean(key, false)

        fun putBooleanValue(key: String, value: Boolean, context: Context) =
            preferences(context).edit().putBoolean(key, value).apply()

        // Null while the key was never stored.
        fun getStringValue(key: String, context: Context): String? =
            preferences(context).getString(key, null)

        fun putStringValue(key: String, value: String, context: Context) =
            preferences(context).edit().putString(key, value).apply()

        /**
         * A null analytics instance logs nothing, and events carry no parameters.
         */
        fun putEventFirebase(firebaseAnalytics: FirebaseAnalytics?, name: String) {
            firebaseAnalytics?.logEvent(name, null)
        }
    }
}
