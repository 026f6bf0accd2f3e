/*
 * Carries a task's usage totals and its cost against budget as a serializable data class.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so payloads that lack some keys still decode, and those values stay
 * null rather than zero.
 */
@Serializable
data class TaskUsageLedgerSummaryDto(
    val taskId: String? = null,
    val modelCallCount: Int? = null,
    val toolCallCount: Int? = null,
    val workspaceSeconds: Long? = null,
    val wallTimeSeconds: Long? = null,
    val artifactBytesSaved: Long? = null,
    val storageBytes: Long? = null,
    val notificationCount: Int? = null,
    val taskCount: Int? = null,
    val retryCount: Int? = null,
    val estimatedCostCents: Long? = null,
    val budgetCents: Long? = null,
)
