/*
 * Sends messages to logcat at debug, info, warn or error level, all under the one tag "Beacon".
 * The throwable overloads pass the throwable to Log, which appends its stack trace.
 */
package logging

import android.util.Log

/**
 * The library's logger: writes through android.util.Log under one tag.
 */
internal object BeaconLogger {
    private const val TAG = "Beacon"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun warn(message: String) {
        Log.w(TAG, message)
    }

    fun warn(throwable: Throwable?, message: String) {
        Log.w(TAG, message, throwable)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }

    fun error(throwable: Throwable?, message: String) {
        Log.e(TAG, message, throwable)
    }
}
