/*
 * A check-in answer is either the id of a chosen option or a free-text message, and the sealed
 * type allows only these two.
 */
package space.pritezo.app.ui.model

sealed interface CheckInAnswer {
    data class Option(val optionId: String) : CheckInAnswer
    data class FreeText(val message: String) : CheckInAnswer
}
