/*
 * Runs as WorkManager work that posts one payload's JSON to the backend URL stored in
 * SessionConfig, with the model as the path. It reads SessionConfig from ComponentRegistry on each
 * run, so Analytics.start must have registered it before. A 2xx answer ends the work. Any other
 * status or exception asks for a retry, including a SessionConfig that is absent, whose cast
 * throws.
 */
package ai.literal.core.network.workmanager

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import unnamed.ComponentRegistry
import unnamed.SessionConfig

/**
 * Posts literal_data to <baseUrl>/<literal_model>. Any failure asks for a retry, so the request's
 * backoff applies.
 */
internal class SyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result = try {
        val config = ComponentRegistry.components[SessionConfig::class.java] as SessionConfig
        val model = inputData.getString("literal_model")
        val connection = URL("${config.baseUrl}/$model").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        // Without literal_data an empty body is written, as the session and screen syncs show in
        // SyncTest. toByteArray encodes UTF-8.
        connection.outputStream.use { it.write(inputData.getString("literal_data").orEmpty().toByteArray()) }
        // Reading responseCode completes the exchange: 204 gives success, 500 gives retry.
        if (connection.responseCode in 200..299) Result.success() else Result.retry()
    } catch (e: Exception) {
        Result.retry()
    }
}
