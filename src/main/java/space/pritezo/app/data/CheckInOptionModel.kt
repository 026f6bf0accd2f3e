/*
 * Value holder for one option; only the description may be null.
 */
package space.pritezo.app.data

data class CheckInOptionModel(
    val optionId: String,
    val label: String,
    val description: String?
)
