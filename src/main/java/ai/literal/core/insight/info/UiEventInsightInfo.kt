package ai.literal.core.insight.info

/**
 * A tap or press: viewText is set for a TextView only.
 */
internal data class UiEventInsightInfo(
    val eventType: String,
    val viewClass: String,
    val viewText: String?,
    val x: Int,
    val y: Int,
    val timestamp: String,
) : InsightInfo
