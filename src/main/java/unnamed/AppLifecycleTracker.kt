/*
 * Writes each lifecycle event to Logcat, tagged with its class name.
 */
package unnamed

import android.util.Log

internal class AppLifecycleTracker {
    fun trackEvent(logContent: String) {
        Log.i("AppLifecycleTracker", logContent)
    }
}
