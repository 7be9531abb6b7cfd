/*
 * Runs the whole library in Robolectric against a loopback Backend. Each test starts Analytics,
 * shows ExampleActivity, dispatches synthetic MotionEvents to its decor view and checks which
 * syncs arrive. Tap and long-press timeouts need main-looper time, which idle advances. Work sent
 * from AppCoroutines needs real time, which awaitSyncs polls for.
 */
package unnamed

import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import curtains.Curtains
import example.ExampleActivity
import java.time.Duration
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance per test, so each test gets its own Backend, closed in tearDown.
     */
    private val backend = Backend()
    private lateinit var activity: ExampleActivity

    @Before
    fun setUp() {
        // Curtains watches the WindowManagerGlobal of the process's first window, while Robolectric
        // makes a new one for each test: each test gets the first one back, as in one app.
        windowManager = windowManager ?: WindowManagerGlobal.getInstance()
        // Without this, Curtains would not see the windows of any test after the first.
        ReflectionHelpers.setStaticField(WindowManagerGlobal::class.java, "sDefaultWindowManager", windowManager)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // Moves elapsed realtime an hour ahead of uptime, as after sleep, so the timestamp check
        // below can tell wall-clock time from a time an hour off.
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(1))
        Analytics.start(context, backend.url)
        // Built after start, so the Curtains listener is registered when the activity's window is
        // added.
        activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // An app starts the library once; each test here starts it again.
        Curtains.onRootViewsChangedListeners.clear()
        backend.close()
    }

    @Test
    fun startSendsSessionThenScreen() {
        awaitSyncs("screen")
        // The session sync must come before the screen sync.
        assertEquals(listOf("sdk_session", "screen"), backend.syncs.map { it.first })
    }

    @Test
    fun tapSendsSingleTapAfterDoubleTapTimeout() {
        tapText()
        // The test expects nothing right after one tap, since a single tap is only decided once
        // the double-tap timeout passes without a second.
        assertEquals(emptyList<Map<*, *>>(), insights())

        // One millisecond past the timeout, so the pending tap is due when the looper runs.
        idle(ViewConfiguration.getDoubleTapTimeout() + 1L)
        val insight = insights().single()
        assertEquals("single_tap", insight["eventType"])
        assertEquals(TextView::class.java.name, insight["viewClass"])
        assertEquals("Hello", insight["viewText"])
        // The device has slept since boot: the tap's time is still now.
        val tappedAt = TimestampFormats.simpleDateFormatter.parse(insight["timestamp"] as String)!!.time
        // 600 000 ms is ten minutes, well under the hour of simulated sleep.
        assertTrue(abs(System.currentTimeMillis() - tappedAt) < 600_000)
    }

    @Test
    fun doubleTapSendsDoubleTapOnly() {
        tapText()
        // 50 ms lies within the double-tap timeout, so the second tap joins the first.
        idle(50)
        tapText()
        idle(ViewConfiguration.getDoubleTapTimeout() + 1L)
        assertEquals(listOf("double_tap"), insights().map { it["eventType"] })
    }

    @Test
    fun longPressSendsLongPress() {
        val (x, y) = textCenter()
        val downTime = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, x, y, downTime)
        // The finger stays down past the long-press timeout before it is lifted.
        idle(ViewConfiguration.getLongPressTimeout() + 1L)
        touch(MotionEvent.ACTION_UP, x, y, downTime)
        assertEquals(listOf("long_press"), insights().map { it["eventType"] })
    }

    @Test
    fun dragSendsOneScrollInsightAfterQuiet() {
        // The finger moving up is reported as "down"; a mostly horizontal move to the right as "right".
        for ((end, direction) in listOf((110f to 100f) to "down", (300f to 350f) to "right")) {
            val downTime = SystemClock.uptimeMillis()
            touch(MotionEvent.ACTION_DOWN, 100f, 400f, downTime)
            touch(MotionEvent.ACTION_MOVE, 100f, 300f, downTime)
            // First pass: dx is 10 and dy is -300, giving down. Second pass: dx is 200 and dy is
            // -50, so the horizontal part dominates, giving right.
            touch(MotionEvent.ACTION_MOVE, end.first, end.second, downTime)
            touch(MotionEvent.ACTION_UP, end.first, end.second, downTime)
            tapText() // Within the 500 ms: its events reuse the drag's objects.
            assertEquals(emptyList<Map<*, *>>(), insights())

            awaitSyncs("insight")
            val insight = insights().single()
            assertEquals(direction, insight["direction"])
            // Gson reads numbers as Double. The start must stay the DOWN point even though that
            // MotionEvent object was recycled and reused by later events.
            assertEquals(
                listOf(100.0, 400.0, end.first.toDouble(), end.second.toDouble()),
                listOf(insight["startX"], insight["startY"], insight["endX"], insight["endY"])
            )
            // Cleared, so the second pass's single sees only its own insight.
            backend.syncs.clear()
        }
    }

    companion object {
        /**
         * Kept in the companion so it outlives the per-test instances.
         */
        private var windowManager: WindowManagerGlobal? = null
    }

    private fun textCenter(): Pair<Float, Float> {
        val rect = Rect()
        // The content frame's first child is the LinearLayout from setContentView; its first child
        // is the TextView.
        val content = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        content.getChildAt(0).getGlobalVisibleRect(rect)
        return rect.exactCenterX() to rect.exactCenterY()
    }

    private fun tapText() {
        val (x, y) = textCenter()
        val downTime = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, x, y, downTime)
        touch(MotionEvent.ACTION_UP, x, y, downTime)
    }

    // As in the framework, each event is recycled once dispatched and its object reused by a later one.
    private fun touch(action: Int, x: Float, y: Float, downTime: Long) {
        MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0).also {
            // The decor view hands the event to the window callback, where Curtains' interceptors
            // see it before the view tree.
            activity.window.decorView.dispatchTouchEvent(it)
        }.recycle()
    }

    /**
     * Advances the main looper's clock and runs the tasks that fall due, such as the tap timeouts.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun insights(): List<Map<*, *>> {
        runEnqueuedWork(context)
        // Each body is parsed into a Map, so JSON numbers come back as Double.
        return backend.syncs.filter { it.first == "insight" }.map { Gson().fromJson(it.second, Map::class.java) }
    }

    // The app start and the scroll report are sent from AppCoroutines: waits up to 5 s for a sync of model.
    private fun awaitSyncs(model: String) {
        repeat(100) {
            runEnqueuedWork(context)
            // Returns at the first matching sync; after the last pass it returns silently, leaving
            // the assertions to fail.
            if (backend.syncs.any { it.first == model }) return
            Thread.sleep(50)
        }
    }
}
