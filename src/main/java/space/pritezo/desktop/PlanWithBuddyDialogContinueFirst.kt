/*
 * Captures the continue callback, a time zone id and the instruction, date and time state objects.
 * Invoking it forwards all of them to continueInChat.
 */
package space.pritezo.desktop

import androidx.compose.runtime.MutableState

internal class PlanWithBuddyDialogContinueFirst(
    private val onContinue: (String) -> Unit,
    private val timeZoneId: String,
    private val instructionState: MutableState<String>,
    private val dateState: MutableState<String>,
    private val timeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        continueInChat(onContinue, timeZoneId, instructionState, dateState, timeState)
    }
}
