/*
 * Registers the app Context, SessionConfig, an InsightRecorder and an AppLifecycleTracker in
 * ComponentRegistry. It then hooks a touch interceptor into each window that Curtains reports, and
 * launches the app-start sync on AppCoroutines. Registration comes first, since SyncWorker and the
 * sync look those components up.
 */
package unnamed

import android.content.Context
import curtains.Curtains
import curtains.OnRootViewsChangedListener
import curtains.phoneWindow
import curtains.touchEventInterceptors
import kotlinx.coroutines.launch

/**
 * The library's start: the host app calls start once, with its Context and the backend's base URL.
 * WorkManager must be initialised before.
 */
object Analytics {
    @JvmStatic
    fun start(context: Context, baseUrl: String) {
        val appContext = context.applicationContext
        val syncScheduler = SyncScheduler(appContext)
        // The application context, not the caller's, so an Activity passed in is not held by the
        // registry.
        ComponentRegistry.components[Context::class.java] = appContext
        ComponentRegistry.components[SessionConfig::class.java] = SessionConfig(baseUrl)
        ComponentRegistry.components[InsightRecorder::class.java] = InsightRecorder(syncScheduler)
        ComponentRegistry.components[AppLifecycleTracker::class.java] = AppLifecycleTracker()
        // Every window's touches go through the interceptor; its root view is where taps are looked up.
        Curtains.onRootViewsChangedListeners += OnRootViewsChangedListener { view, added ->
            val window = view.phoneWindow ?: return@OnRootViewsChangedListener
            if (added) {
                // Only added windows get the interceptor; removal is passed on to TouchTracker
                // alone.
                window.touchEventInterceptors += TouchDispatchInterceptor
            }
            TouchTracker.onRootViewsChanged(view, added)
        }
        // Launched, so start returns before the sync is scheduled; the empty block adds no
        // payloads besides those appStartSync sends itself.
        AppCoroutines.scope().launch {
            syncScheduler.appStartSync {}
        }
    }
}
