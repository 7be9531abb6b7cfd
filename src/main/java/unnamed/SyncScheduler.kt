/*
 * Builds and enqueues one-time WorkManager requests that run SyncWorker, passing the payload under
 * "literal_data" and the model name under "literal_model". Every request made through
 * createRequestBuilder shares the same network constraint and retry backoff. enqueueSync submits a
 * single independent request, while buildRequest turns a SyncRequestPayload into a request for
 * callers that chain requests themselves.
 */
package unnamed

import ai.literal.core.network.workmanager.SyncWorker
import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal class SyncScheduler(val context: Context) {
    private val ioScope = CoroutineScope(Dispatchers.IO)

    /**
     * Only a network connection is required; battery, charging and storage state never hold work
     * back.
     */
    private val normalConstraints = Constraints.Builder()
        .setRequiresBatteryNotLow(false)
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .setRequiresCharging(false)
        .setRequiresStorageNotLow(false)
        .build()

    @Suppress("unused")
    private val longWorkConstraints = Constraints.Builder()
        .setRequiresBatteryNotLow(true)
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .setRequiresCharging(true)
        .build()

    /**
     * Returns a new builder on each call, so input data set by one caller does not leak into
     * another; retries back off exponentially from 10 s, e.g. 10 s, 20 s, 40 s.
     */
    fun createRequestBuilder(): OneTimeWorkRequest.Builder =
        OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(normalConstraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)

    /**
     * Each call enqueues a separate request; repeated calls with the same arguments are not
     * merged.
     */
    fun enqueueSync(syncModel: String, data: String) {
        val requestBuilder = createRequestBuilder()
        val inputData = Data.Builder()
            .putString("literal_data", data)
            .putString("literal_model", syncModel)
        val request = requestBuilder.setInputData(inputData.build()).build()
        WorkManager.getInstance(context).enqueue(request)
    }

    companion object {
        /**
         * Takes the scheduler explicitly so that payload data from toData() gets the same
         * constraints and backoff as the other requests.
         */
        internal fun buildRequest(scheduler: SyncScheduler, payload: SyncRequestPayload): OneTimeWorkRequest =
            scheduler.createRequestBuilder()
                .setInputData(payload.toData())
                .build()
    }
}
