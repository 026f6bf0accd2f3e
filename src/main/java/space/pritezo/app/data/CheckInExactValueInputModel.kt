/*
 * Plain value holder with three required strings: an input id, a display label and its kind.
 */
package space.pritezo.app.data

data class CheckInExactValueInputModel(
    val opaqueInputId: String,
    val label: String,
    val inputKind: String
)
