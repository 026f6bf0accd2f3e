/*
 * Pairs an opaqueInputId with the exact text value answered for it.
 */
package space.pritezo.app.data

data class ExactValueCheckInAnswer(
    val opaqueInputId: String,
    val value: String,
)
