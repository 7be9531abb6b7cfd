/*
 * Gives local time to the millisecond with a numeric zone offset such as +0000; StartTest parses
 * it back with the same pattern.
 */
package unnamed

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object TimestampFormats {
    // A new formatter each time, since SimpleDateFormat is not thread-safe.
    val simpleDateFormatter: SimpleDateFormat
        get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)

    fun formatNow(): String = simpleDateFormatter.format(Date())
}
