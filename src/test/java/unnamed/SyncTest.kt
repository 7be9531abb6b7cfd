/*
 * Tests SyncScheduler and SyncWorker without Analytics.start. setUp registers only a SessionConfig
 * pointing at the loopback Backend and an AppLifecycleTracker. SynchronousExecutor runs released
 * work on the calling thread, so the backend holds the requests when runEnqueuedWork returns.
 */
package unnamed

import ai.literal.core.network.workmanager.SyncWorker
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backend = Backend()
    private val scheduler = SyncScheduler(context)

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        ComponentRegistry.components[SessionConfig::class.java] = SessionConfig(backend.url)
        ComponentRegistry.components[AppLifecycleTracker::class.java] = AppLifecycleTracker()
    }

    @After
    fun tearDown() = backend.close()

    @Test
    fun appStartSyncSendsSessionThenScreenThenEachPayloadOnce() {
        // appStartSync suspends, so the test blocks on it.
        runBlocking {
            scheduler.appStartSync {
                it += SyncRequestPayload("a", "1")
                it += SyncRequestPayload("b", "2")
                // This repeats the first payload, so four syncs are expected: session, screen, a
                // and b.
                it += SyncRequestPayload("a", "1")
            }
        }
        runEnqueuedWork(context)

        // The session and screen syncs carry empty bodies and come first; the order of the rest is
        // not checked, hence the set.
        assertEquals(listOf("sdk_session" to "", "screen" to ""), backend.syncs.take(2))
        assertEquals(setOf("a" to "1", "b" to "2"), backend.syncs.drop(2).toSet())
        assertEquals(4, backend.syncs.size)
    }

    @Test
    fun appStartSyncEnqueuesNothingWithoutTrackerOrWhenBlockThrows() {
        // Without a tracker, appStartSync is expected to throw IllegalStateException.
        ComponentRegistry.components.remove(AppLifecycleTracker::class.java)
        assertThrows(IllegalStateException::class.java) {
            runBlocking { scheduler.appStartSync { it += SyncRequestPayload("a", "1") } }
        }
        ComponentRegistry.components[AppLifecycleTracker::class.java] = AppLifecycleTracker()
        // An exception from the block must propagate to the caller unchanged.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking {
                scheduler.appStartSync {
                    it += SyncRequestPayload("a", "1")
                    throw IllegalArgumentException()
                }
            }
        }
        runEnqueuedWork(context)

        // In neither case may the payload added before the failure reach the backend.
        assertEquals(emptyList<Pair<String, String>>(), backend.syncs)
    }

    @Test
    fun enqueueSyncSendsEveryCall() {
        scheduler.enqueueSync("insight", "{\"k\":1}")
        // Unlike the set in appStartSync, identical enqueueSync calls are each sent.
        scheduler.enqueueSync("insight", "{\"k\":1}")
        runEnqueuedWork(context)

        assertEquals(List(2) { "insight" to "{\"k\":1}" }, backend.syncs)
    }

    @Test
    fun syncWorkerSucceedsOn2xxAndRetriesOnServerError() {
        // The worker is built directly, so doWork runs on the test thread without WorkManager or
        // its constraints.
        val worker = TestListenableWorkerBuilder<SyncWorker>(context)
            .setInputData(SyncRequestPayload("insight", "{}").toData())
            .build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())

        Backend(500).use {
            ComponentRegistry.components[SessionConfig::class.java] = SessionConfig(it.url)
            // The same worker is reused: doWork reads SessionConfig on every run, so the new entry
            // points it at the server answering 500.
            assertEquals(ListenableWorker.Result.retry(), worker.doWork())
        }
    }
}
