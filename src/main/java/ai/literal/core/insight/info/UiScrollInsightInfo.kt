/*
 * A drag reported as one insight: direction, start and end points.
 */
package ai.literal.core.insight.info

internal data class UiScrollInsightInfo(
    val direction: String,
    val startX: Int,
    val startY: Int,
    val endX: Int,
    val endY: Int,
    val timestamp: String,
) : InsightInfo
