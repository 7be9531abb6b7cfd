package ai.literal.core.insight.info

/**
 * What InsightRecorder records.
 */
internal interface InsightInfo
