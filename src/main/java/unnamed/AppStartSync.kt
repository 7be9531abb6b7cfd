/*
 * Records an app-start event, then lets the caller fill a set of sync payloads. It then enqueues
 * one WorkManager chain: a session sync, then a screen sync, then every collected payload as one
 * group after those two.
 */
package unnamed

import androidx.work.Data
import androidx.work.WorkManager

internal suspend fun SyncScheduler.appStartSync(block: suspend (MutableSet<SyncRequestPayload>) -> Unit) {
    // Throws if AppLifecycleTracker is not registered, so ComponentRegistry must be populated
    // before this runs.
    val lifecycleTracker = ComponentRegistry.components[AppLifecycleTracker::class.java] as AppLifecycleTracker?
        ?: throw IllegalStateException("Component '${AppLifecycleTracker::class.java}' could not be found")
    lifecycleTracker.trackEvent(
        logContent = "onAppStarted()",
    )

    // Because this is a set, payloads that are equal are enqueued once.
    val requests = mutableSetOf<SyncRequestPayload>()
    block(requests)

    // Both fixed requests carry null data, so only the model name tells them apart.
    val sessionRequest = createRequestBuilder()
        .setInputData(
            Data.Builder()
                .putString("literal_data", null)
                .putString("literal_model", "sdk_session")
                .build()
        )
        .build()
    val screenRequest = createRequestBuilder()
        .setInputData(
            Data.Builder()
                .putString("literal_data", null)
                .putString("literal_model", "screen")
                .build()
        )
        .build()

    // Session and screen syncs run first, followed by all collected requests.
    val continuation = WorkManager.getInstance(context)
        .beginWith(sessionRequest)
        .then(screenRequest)
    continuation.then(
        requests.map { request ->
            SyncScheduler.buildRequest(this, request)
        }
    ).enqueue()
}
