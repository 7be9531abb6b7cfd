/*
 * Drives the example host app for about five seconds of looper time and wall time, so touch
 * handling and syncs run as in a live process.
 */
package example

import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.Analytics
import unnamed.runEnqueuedWork

/**
 * The example host app, run under Robolectric: it initialises WorkManager, starts the library with
 * the backend URL of -Dbackend.url and shows ExampleActivity, then runs for a few seconds. WorkManager
 * comes from work-testing, as its own start needs resources that Maven doesn't merge, and
 * runEnqueuedWork stands in for the device's network, which meets the work's constraint.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().build())
        // The default, loopback port 8080, matches SyncCollector's default port, so both run
        // without arguments reach each other.
        Analytics.start(app, System.getProperty("backend.url", "http://127.0.0.1:8080"))
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        // Each of the 50 passes does three things. It advances the main looper's clock by 100 ms
        // so timeouts fire, and it sleeps 100 ms of real time for work on AppCoroutines. It then
        // releases whatever syncs are enqueued.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            runEnqueuedWork(app)
        }
    }
}
