package unnamed

import ai.literal.core.insight.info.UiEventInsightInfo
import android.view.View
import android.widget.TextView

internal class UiEventRecord(
    val eventType: String,
    val touchedView: View,
    val dX: Int,
    val dY: Int,
    val timestamp: String,
) {
    fun toInsightInfo() = UiEventInsightInfo(
        eventType = eventType,
        viewClass = touchedView.javaClass.name,
        viewText = (touchedView as? TextView)?.text?.toString(),
        x = dX,
        y = dY,
        timestamp = timestamp,
    )
}
