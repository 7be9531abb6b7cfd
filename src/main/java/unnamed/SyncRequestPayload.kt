/*
 * Turns one sync's model and body into WorkManager Data under the keys SyncWorker reads.
 */
package unnamed

import androidx.work.Data

/**
 * Equal by value, so a set of payloads holds each model and data once.
 */
internal data class SyncRequestPayload(val model: String, val data: String?) {
    fun toData(): Data = Data.Builder()
        .putString("literal_data", data)
        .putString("literal_model", model)
        .build()
}
