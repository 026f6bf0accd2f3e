/*
 * Immutable value carrying an input's opaque id, label and kind string.
 */
package space.pritezo.app.ui.model

data class QuickCheckExactValueInput(
    val opaqueInputId: String,
    val label: String,
    val inputKind: String,
)
