/*
 * Stores the continue callback, the time zone id and the three input states as objects, not as
 * their values. Invoking it hands them to continueInChat.
 */
package space.pritezo.desktop

import androidx.compose.runtime.MutableState

internal class PlanWithBuddyDialogContinueSecond(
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
