/*
 * Turns raw touch events into UI insight records: a gesture detector classifies taps, double taps,
 * long presses and scrolls, and InsightRecorder records each one. Root views arrive through
 * onRootViewsChanged, and tap-type gestures are hit-tested down from the newest live root to a
 * trackable view. Scrolls instead go into a shared flow and are debounced, so only the last update
 * of a gesture is recorded, measured from its first event. Dependencies are read from
 * ComponentRegistry when the object initializes, so they must be registered before TouchTracker is
 * first accessed.
 */
package unnamed

import ai.literal.core.insight.info.UiScrollInsightInfo
import android.content.Context
import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.GestureDetectorCompat
import java.lang.ref.WeakReference
import java.util.Date
import kotlin.math.abs
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

internal object TouchTracker {
    /**
     * Object initialization throws IllegalStateException if any of these three components is
     * missing from ComponentRegistry.
     */
    private val insightRecorder: InsightRecorder =
        ComponentRegistry.components[InsightRecorder::class.java] as InsightRecorder?
            ?: throw IllegalStateException("Component '${InsightRecorder::class.java}' could not be found")
    private val config: SessionConfig =
        ComponentRegistry.components[SessionConfig::class.java] as SessionConfig?
            ?: throw IllegalStateException("Component '${SessionConfig::class.java}' could not be found")
    private val gestureListener = TouchGestureListener()
    /**
     * Driven by TouchDispatchInterceptor; its callbacks go to gestureListener.
     */
    val gestureDetector = GestureDetectorCompat(
        ComponentRegistry.components[Context::class.java] as Context?
            ?: throw IllegalStateException("Component '${Context::class.java}' could not be found"),
        gestureListener,
    )

    fun onRootViewsChanged(view: View, added: Boolean) = gestureListener.onRootViewsChanged(view, added)

    private class TouchGestureListener : GestureDetector.SimpleOnGestureListener() {
        // Weak references let a detached root view be garbage collected; onRootViewsChanged keeps
        // the size at five at most.
        private val recentViews: ArrayDeque<WeakReference<View>> = ArrayDeque(5)
        private val directionUp = "up"
        private val directionDown = "down"
        private val directionRight = "right"
        private val directionLeft = "left"
        // Captured once when the listener is created, so later wall-clock changes are not picked
        // up. The tap and press callbacks add the event's eventTime, which is on the uptime clock,
        // to it to get timestampMs.
        val clockOffset = System.currentTimeMillis() - SystemClock.uptimeMillis()
        // With replay 1 and DROP_OLDEST, tryEmit never fails, and each new pair replaces the last,
        // so only the latest scroll position is held.
        val scrollEvents = MutableSharedFlow<Pair<MotionEvent, MotionEvent>>(
            replay = 1,
            extraBufferCapacity = 0,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )

        init {
            AppCoroutines.scope().launch {
                // Emits a pair only after 500 ms without a newer one. For example, updates at 0,
                // 16, …, 600 ms yield one report near 1100 ms using the 600 ms pair. dateTime is
                // the report time, not the gesture time.
                scrollEvents.filterNotNull().debounce(500L).collect { event ->
                    reportScrollGesture(
                        initialMotionEvent = event.first,
                        currentScrollMotionEvent = event.second,
                        dateTime = TimestampFormats.formatNow()
                    )
                }
            }
        }

        suspend fun reportScrollGesture(
            initialMotionEvent: MotionEvent,
            currentScrollMotionEvent: MotionEvent,
            dateTime: String
        ) {
            // Start minus current in view-local coordinates, so dX > 0 means the finger moved
            // left.
            val dX = initialMotionEvent.x - currentScrollMotionEvent.x
            val dY = initialMotionEvent.y - currentScrollMotionEvent.y
            val isLeft = dX > 0
            val isUp = dY > 0

            // Vertical is chosen only when strictly larger, so ties count as horizontal. For
            // example, start (100,500) and current (120,300) give dX=-20 and dY=200, hence "down".
            val scrollDirection = when {
                abs(dX) < abs(dY) -> if (isUp) directionDown else directionUp
                else -> if (isLeft) directionLeft else directionRight
            }

            // Start and end positions use raw screen coordinates, while the direction came from
            // local x/y.
            val insightInfo = UiScrollInsightInfo(
                direction = scrollDirection,
                startX = initialMotionEvent.rawX.toInt(),
                startY = initialMotionEvent.rawY.toInt(),
                endX = currentScrollMotionEvent.rawX.toInt(),
                endY = currentScrollMotionEvent.rawY.toInt(),
                timestamp = dateTime
            )
            insightRecorder.recordSuspending(insightInfo, true)
        }

        override fun onDown(e: MotionEvent): Boolean {
            return false // Only consume the event if `true` is returned.
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // A tap is dropped when no live root view is tracked.
            val view = findLastView()
            if (view != null) {
                reportTouchEvent(
                    "single_tap",
                    view,
                    e,
                    clockOffset + e.eventTime,
                )
            }
            // The superclass returns false here, so the event is not marked as handled.
            return super.onSingleTapConfirmed(e)
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            val view = findLastView()
            if (view != null) {
                reportTouchEvent(
                    "double_tap",
                    view,
                    e,
                    clockOffset + e.eventTime,
                )
            }
            return super.onDoubleTap(e)
        }

        override fun onScroll(
            initialMotionEvent: MotionEvent,
            currentScrollMotionEvent: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // Reporting it via a flow allows us to "debounce" the onScroll event so that it will only be reported
            // if no further event's are emitted within 500ms.
            // This is necessary because one scroll event might send multiple onScroll events after each other.
            // Copies are sent, since the framework recycles and reuses the event objects.
            scrollEvents.tryEmit(Pair(MotionEvent.obtain(initialMotionEvent), MotionEvent.obtain(currentScrollMotionEvent)))
            // Detection only; the superclass result is passed through.
            return super.onScroll(
                initialMotionEvent,
                currentScrollMotionEvent,
                distanceX,
                distanceY
            )
        }

        override fun onLongPress(e: MotionEvent) {
            val view = findLastView()
            if (view != null) {
                reportTouchEvent(
                    "long_press",
                    view,
                    e,
                    clockOffset + e.eventTime,
                )
            }
        }


        override fun onFling(
            event1: MotionEvent?,
            event2: MotionEvent?,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            return super.onFling(event1, event2, velocityX, velocityY)
        }

        override fun onShowPress(e: MotionEvent?) {
            super.onShowPress(e)
        }

        override fun onContextClick(e: MotionEvent?): Boolean {
            return super.onContextClick(e)
        }

        // Null when no roots are tracked or the newest one has been collected.
        fun findLastView(): View? {
            return recentViews.lastOrNull()?.get()
        }

        // Keeps the five newest root views, newest last. A removed view is taken out.
        fun onRootViewsChanged(view: View, added: Boolean) {
            // Clears dead references and any existing entry for this view, so re-adding moves it
            // to the newest end instead of duplicating it.
            recentViews.removeAll { it.get() == null || it.get() == view }
            if (added) {
                // For example, with roots A to E held, adding F evicts A, leaving B to F.
                if (recentViews.size == 5) recentViews.removeFirst()
                recentViews.addLast(WeakReference(view))
            }
        }
    }

    /**
     * Recursive hit test against each view's global visible rect with strict bounds, so a point
     * exactly on an edge misses.
     */
    private fun findTouchedView(view: View, x: Float, y: Float): View? {
        val location = android.graphics.Rect()
        view.getGlobalVisibleRect(location)

        val left = location.left
        val right = location.right
        val top = location.top
        val bottom = location.bottom

        if (left < x && x < right && top < y && y < bottom) {
            // A trackable view ends the search even if it has children.
            if (view.isTrackableView()) {
                return view
            }
            // A leaf inside the bounds is returned even when it is not trackable.
            if (view !is ViewGroup) {
                return view
            }

            // Search children for touched target.
            for (index in 0 until view.childCount) {
                val foundView = findTouchedView(view.getChildAt(index), x, y)

                // Only trackable results from children count, and the lowest-index matching child
                // wins when children overlap.
                if (foundView != null && foundView.isTrackableView()) {
                    return foundView
                }
            }
            // Falls back to the group itself when no child yields a trackable view.
            return view
        }
        return null
    }

    private fun View.isTrackableView(): Boolean {
        return when {
            this is TextView -> true
            this is ImageView -> true
            // A LinearLayout counts only when reflection finds a getHint method on it.
            this is LinearLayout && ViewReflection.hasMethod(
                instance = this,
                methodName = "getHint"
            ) -> true

            else -> false
        }
    }

    private fun reportTouchEvent(
        eventType: String,
        view: View,
        motionEvent: MotionEvent,
        timestampMs: Long,
    ) {
        // Formatted before hit testing from the wall-clock millis built by the gesture callbacks.
        val timestamp = TimestampFormats.simpleDateFormatter.format(Date(timestampMs))
        val touchedView =
            findTouchedView(
                view,
                motionEvent.x,
                motionEvent.y
            )

        if (touchedView != null) {
            // Any exception while building the record skips this event instead of propagating into
            // touch handling.
            val uiEventRecord = runCatching {
                UiEventRecord(
                    eventType = eventType,
                    touchedView = touchedView,
                    x = motionEvent.rawX.toInt(),
                    y = motionEvent.rawY.toInt(),
                    timestamp = timestamp,
                )
            }.getOrNull()
            if (uiEventRecord != null) {
                insightRecorder.record(uiEventRecord.toInsightInfo(), true)
            }
        }
    }
}
