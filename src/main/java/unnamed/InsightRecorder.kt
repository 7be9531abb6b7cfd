/*
 * Serialises an insight with Gson and hands it to SyncScheduler.enqueueSync; when sync is false,
 * nothing is sent or kept.
 */
package unnamed

import ai.literal.core.insight.info.InsightInfo
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each insight is sent as JSON under the model "insight".
 */
internal class InsightRecorder(private val syncScheduler: SyncScheduler) {
    private val gson = Gson()

    fun record(info: InsightInfo, sync: Boolean) {
        if (sync) {
            syncScheduler.enqueueSync("insight", gson.toJson(info))
        }
    }

    /**
     * Runs record on Dispatchers.IO, keeping serialisation off the caller's thread.
     */
    suspend fun recordSuspending(info: InsightInfo, sync: Boolean) = withContext(Dispatchers.IO) {
        record(info, sync)
    }
}
