/*
 * Starts a JDK HttpServer on a free loopback port and records each request as its path without the
 * leading slash and its body. The url goes into SessionConfig. runEnqueuedWork releases the test
 * WorkManager's work so those requests are sent at all.
 */
package unnamed

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A loopback backend for the tests: keeps each sync as (model, body) and answers with status.
 */
internal class Backend(status: Int = 200) : AutoCloseable {
    /**
     * A CopyOnWriteArrayList, since the server's handler thread appends while the test thread
     * reads.
     */
    val syncs = CopyOnWriteArrayList<Pair<String, String>>()
    /**
     * Port 0 lets the system choose a free port, read back below through server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            syncs += exchange.requestURI.path.removePrefix("/") to exchange.requestBody.readBytes().decodeToString()
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}

/**
 * Meets the network constraint of the enqueued work, one chain step a pass, in ten passes.
 */
internal fun runEnqueuedWork(context: Context) {
    // The !! fails when WorkManager was not initialised through WorkManagerTestInitHelper.
    val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
    repeat(10) {
        // Work enqueued after the tenth pass, or a chain longer than ten steps, is left ENQUEUED.
        WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
            .forEach { driver.setAllConstraintsMet(it.id) }
    }
}
