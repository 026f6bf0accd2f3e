/*
 * Pairs an interaction id and a field id with the exact value to submit.
 */
package space.pritezo.desktop

data class DesktopPendingExactValueChange(
    val interactionId: String,
    val opaqueFieldId: String,
    val value: String,
)
