/*
 * Holds a serializable receipt for a finished task, with status, summary and completion time, plus
 * optional usage, actions, saved items, sources, assumptions and unverified items.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Only the first five fields are required when decoding, since the rest default to null or empty
 * lists.
 */
@Serializable
data class ResultReceiptDto(
    val receiptId: String,
    val taskId: String,
    val status: String,
    val summary: String,
    val completedAt: String,
    val usageSummary: TaskUsageLedgerSummaryDto? = null,
    val whatWasDone: List<String> = emptyList(),
    val whatWasSaved: List<ReceiptSavedItemDto> = emptyList(),
    val sourcesUsed: List<ReceiptSourceDto> = emptyList(),
    val assumptions: List<String> = emptyList(),
    val unverifiedItems: List<String> = emptyList(),
    val sourceTurnId: String? = null,
    val nextAction: String? = null,
)
