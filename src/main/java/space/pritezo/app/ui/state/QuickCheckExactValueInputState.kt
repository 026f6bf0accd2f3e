/*
 * Holds one exact-value input's identity, typed value, retry key, status and message, and derives
 * from these whether it can be edited or submitted.
 */
package space.pritezo.app.ui.state

data class QuickCheckExactValueInputState(
    val checkInId: String,
    val opaqueInputId: String,
    val label: String,
    val inputKind: String,
    val value: String = "",
    val retryIdempotencyKey: String? = null,
    val status: QuickCheckExactValueStatus = QuickCheckExactValueStatus.Editing,
    val message: String? = null,
) {
    /**
     * Editing is locked only while the status is Submitting or Submitted; every other status
     * allows it.
     */
    val canEdit: Boolean
        get() = status != QuickCheckExactValueStatus.Submitting &&
            status != QuickCheckExactValueStatus.Submitted

    /**
     * A whitespace-only value, such as three spaces, blocks submission even while editing is
     * allowed.
     */
    val canSubmit: Boolean
        get() = canEdit && value.isNotBlank()
}
