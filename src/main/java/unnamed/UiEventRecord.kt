/*
 * Pairs a touch with its view and converts it to the serialisable UiEventInsightInfo. Only the
 * view's class name is kept and, for a TextView, the text it shows when toInsightInfo is called.
 */
package unnamed

import ai.literal.core.insight.info.UiEventInsightInfo
import android.view.View
import android.widget.TextView

internal class UiEventRecord(
    val eventType: String,
    val touchedView: View,
    val x: Int,
    val y: Int,
    val timestamp: String,
) {
    fun toInsightInfo() = UiEventInsightInfo(
        eventType = eventType,
        viewClass = touchedView.javaClass.name,
        viewText = (touchedView as? TextView)?.text?.toString(),
        x = x,
        y = y,
        timestamp = timestamp,
    )
}
