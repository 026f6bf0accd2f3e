/*
 * Immutable value type grouping one receipt's identifiers, status, summary text and lists;
 * equality and copy compare every field.
 */
package space.pritezo.app.data

import space.pritezo.app.ui.ActivityStatus

/**
 * sourceTurnId and nextAction may be null; every list field is non-null but may be empty.
 */
data class ResultReceiptModel(
    val receiptId: String,
    val actionId: String,
    val status: ActivityStatus,
    val summary: String,
    val completedAt: String,
    val whatWasDone: List<String>,
    val whatWasSaved: List<ReceiptSavedItemModel>,
    val sourcesUsed: List<String>,
    val assumptions: List<String>,
    val unverifiedItems: List<String>,
    val sourceTurnId: String?,
    val nextAction: String?,
)
