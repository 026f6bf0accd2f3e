/*
 * Pairs an interaction id with the check-in answer given for it.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.model.CheckInAnswer

data class DesktopPendingInteractionAnswer(
    val interactionId: String,
    val answer: CheckInAnswer,
)
