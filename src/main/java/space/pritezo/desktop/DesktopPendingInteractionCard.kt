/*
 * Shows a card for a list of interactions that are waiting on the user, presents one at a time,
 * and lets the user cycle through the others. The only local state is the requested interaction
 * id. reconciledPendingInteractionId combines that id, the caller's initial id and the current
 * list into the id that is actually displayed. A when over the interaction's type picks one
 * private composable for each kind. Each of these turns clicks and typing into calls on the
 * caller's callbacks. Submission state is looked up by interaction id; it disables controls while
 * a send is running and provides a message for the bottom of the card.
 */
package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import space.pritezo.app.data.PendingConnectionStatus
import space.pritezo.app.data.PendingInteractionModel
import space.pritezo.app.ui.model.CheckInAnswer
import space.pritezo.app.ui.state.QuickCheckExactValueInputState
import space.pritezo.app.ui.state.QuickCheckSubmissionState
import space.pritezo.app.ui.state.QuickCheckSubmissionStatus

/**
 * Input values and submission state come from caller-owned maps keyed by id. The card never
 * changes them itself, so every user action reaches the caller only through the callbacks.
 */
@Composable
fun DesktopPendingInteractionCard(
    interactions: List<PendingInteractionModel>,
    initialInteractionId: String?,
    exactValueInputs: Map<String, QuickCheckExactValueInputState>,
    submissionState: Map<String, QuickCheckSubmissionState>,
    onAnswer: (DesktopPendingInteractionAnswer) -> Unit,
    onExactValueChange: (DesktopPendingExactValueChange) -> Unit,
    onSubmitExactValue: (String) -> Unit,
    onConnectInteraction: (DesktopPendingConnectionRequest) -> Unit,
    onSignInToMcpServer: (String) -> Unit,
    onOpenLiveHandoff: (String) -> Unit,
) {
    // The early return comes before remember, so an empty list renders nothing and keeps no
    // selection.
    if (interactions.isEmpty()) return
    // remember has no keys, so this value is seeded from initialInteractionId on the first
    // composition only. Later changes to initialInteractionId do not overwrite it; they matter
    // only as the fallback inside the reconciliation.
    var requestedInteractionId by remember { mutableStateOf(initialInteractionId) }
    // Reconciled on every recomposition so the selection survives changes to the list. For
    // example, with list [a, c], requested b and initial c, c is shown. If neither b nor c is in
    // the list, a is shown.
    val selectedInteractionId = reconciledPendingInteractionId(
        requestedInteractionId,
        initialInteractionId,
        interactions,
    )
    // If ids repeat, firstOrNull picks the earliest entry with the selected id.
    val interaction = interactions.firstOrNull { it.interactionId == selectedInteractionId }
        ?: interactions.first()
    // When the caller has no state for this id, a new state built from the id alone is used, so
    // every child receives a non-null state.
    val currentSubmission = submissionState[interaction.interactionId]
        ?: QuickCheckSubmissionState(interaction.interactionId)
    // Counts the other interactions. Three interactions give 2; a single interaction gives 0,
    // which hides the Next row.
    val remainingCount = (interactions.size - 1).coerceAtLeast(0)

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = DesktopPendingInteractionCopy.contentDescription(interaction.prompt) },
        shape = VxbeDesktopShapes.workSurface,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Column(
            modifier = Modifier.padding(VxbeDesktopSpacing.contentInset),
            verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.controlInset),
        ) {
            Text("Needs you", style = MaterialTheme.typography.labelLarge)
            Text(interaction.prompt, style = MaterialTheme.typography.titleMedium)
            if (remainingCount > 0) {
                Row(horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.controlInset)) {
                    Text(
                        DesktopPendingInteractionCopy.moreWaiting(remainingCount),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Next finds the shown entry by id and asks for the following one. Setting
                    // requestedInteractionId triggers a recomposition, which goes through the
                    // reconciliation again.
                    VxbeOutlinedButton(
                        onClick = {
                            val selectedIndex = interactions.indexOfFirst {
                                it.interactionId == interaction.interactionId
                            }
                            // Wraps around to the first interaction after the last one.
                            val nextIndex = (selectedIndex + 1).mod(interactions.size)
                            requestedInteractionId = interactions[nextIndex].interactionId
                        },
                    ) { Text("Next") }
                }
            }
            // SecretShareRelease gets no controls here, but the header, prompt, Next row and
            // submission message still render for it.
            when (interaction) {
                is PendingInteractionModel.Question -> DesktopPendingQuestion(
                    interaction = interaction,
                    submissionState = currentSubmission,
                    onAnswer = onAnswer,
                )
                is PendingInteractionModel.ExactInput -> DesktopPendingExactInput(
                    interaction = interaction,
                    inputs = exactValueInputs,
                    submissionState = currentSubmission,
                    onValueChange = onExactValueChange,
                    onSubmit = onSubmitExactValue,
                )
                is PendingInteractionModel.Connection -> DesktopPendingConnection(
                    interaction = interaction,
                    submissionState = currentSubmission,
                    onConnect = onConnectInteraction,
                )
                is PendingInteractionModel.McpSignIn -> DesktopPendingMcpSignIn(
                    interaction = interaction,
                    submissionState = currentSubmission,
                    onSignIn = onSignInToMcpServer,
                )
                is PendingInteractionModel.LiveHandoff -> DesktopPendingLiveHandoff(
                    interaction = interaction,
                    submissionState = currentSubmission,
                    onAnswer = onAnswer,
                    onOpenLiveHandoff = onOpenLiveHandoff,
                )
                is PendingInteractionModel.HumanStep -> DesktopPendingHumanStep(
                    interaction = interaction,
                    submissionState = currentSubmission,
                    onAnswer = onAnswer,
                )
                is PendingInteractionModel.Confirmation -> DesktopPendingConfirmation(
                    interaction = interaction,
                    submissionState = currentSubmission,
                    onAnswer = onAnswer,
                )
                is PendingInteractionModel.SecretShareRelease -> Unit
            }
            // The message is shown whenever one is set, whatever the submission status.
            currentSubmission.message?.let { message ->
                Text(message, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Chooses in priority order: the user's selection if it is still in the list, then the initial id
 * if it is in the list, then the first entry. The result is null only for an empty list. This
 * function does not use Compose, so it can run outside composition.
 */
fun reconciledPendingInteractionId(
    selectedInteractionId: String?,
    initialInteractionId: String?,
    interactions: List<PendingInteractionModel>,
): String? = when {
    interactions.isEmpty() -> null
    // A selection that has left the list is dropped here instead of showing a stale interaction.
    selectedInteractionId != null && interactions.any { it.interactionId == selectedInteractionId } -> selectedInteractionId
    initialInteractionId != null && interactions.any { it.interactionId == initialInteractionId } -> initialInteractionId
    else -> interactions.first().interactionId
}

@Composable
private fun DesktopPendingQuestion(
    interaction: PendingInteractionModel.Question,
    submissionState: QuickCheckSubmissionState,
    onAnswer: (DesktopPendingInteractionAnswer) -> Unit,
) {
    // Only Submitting disables the controls. Any other status leaves them usable.
    val enabled = submissionState.status != QuickCheckSubmissionStatus.Submitting
    // Keyed on the interaction id, so moving to another interaction with Next starts an empty
    // draft. Coming back to this one also starts empty.
    var answer by remember(interaction.interactionId) { mutableStateOf("") }
    // The draft is trimmed before sending. Both send paths check isNotBlank, so text made only of
    // whitespace never goes out.
    val submitAnswer = {
        onAnswer(
            DesktopPendingInteractionAnswer(
                interactionId = interaction.interactionId,
                answer = CheckInAnswer.FreeText(answer.trim()),
            ),
        )
    }
    // Each option sends its optionId as soon as it is clicked, regardless of any free-text draft.
    interaction.options.forEach { option ->
        VxbeOutlinedButton(
            onClick = {
                onAnswer(
                    DesktopPendingInteractionAnswer(
                        interactionId = interaction.interactionId,
                        answer = CheckInAnswer.Option(option.optionId),
                    ),
                )
            },
            enabled = enabled,
        ) { Text(option.label) }
    }
    if (interaction.allowsFreeText) {
        // submitEnabled uses the same condition as the Send button, so the keyboard submit and the
        // button are always enabled together.
        OutlinedTextField(
            value = answer,
            onValueChange = { answer = it },
            modifier = Modifier.fillMaxWidth().desktopFormKeys(
                enterBehavior = DesktopFormEnterBehavior.SubmitWithPrimaryModifier,
                submitEnabled = enabled && answer.isNotBlank(),
                onSubmit = submitAnswer,
            ),
            label = { Text("Your answer") },
            singleLine = false,
        )
        VxbeButton(onClick = submitAnswer, enabled = enabled && answer.isNotBlank()) { Text("Send") }
    }
}

@Composable
private fun DesktopPendingExactInput(
    interaction: PendingInteractionModel.ExactInput,
    inputs: Map<String, QuickCheckExactValueInputState>,
    submissionState: QuickCheckSubmissionState,
    onValueChange: (DesktopPendingExactValueChange) -> Unit,
    onSubmit: (String) -> Unit,
) {
    // Sending needs at least one field, and every field needs an input state whose canSubmit is
    // true. With two fields where one has no entry in inputs, canSubmit is false.
    val submitting = submissionState.status == QuickCheckSubmissionStatus.Submitting
    val canSubmit = !submitting &&
        interaction.fields.isNotEmpty() &&
        interaction.fields.all { inputs[it.opaqueInputId]?.canSubmit == true }
    // Only the interaction id goes up. The values themselves already live in the caller's inputs
    // map.
    val submitValues = { onSubmit(interaction.interactionId) }
    // Each field is controlled by the caller. Every keystroke goes out as a
    // DesktopPendingExactValueChange, and the field shows whatever value the caller stores back. A
    // field with no state shows empty text and is disabled, because canEdit must be true.
    interaction.fields.forEach { field ->
        val state = inputs[field.opaqueInputId]
        OutlinedTextField(
            value = state?.value.orEmpty(),
            onValueChange = {
                onValueChange(
                    DesktopPendingExactValueChange(
                        interactionId = interaction.interactionId,
                        opaqueFieldId = field.opaqueInputId,
                        value = it,
                    ),
                )
            },
            modifier = Modifier.fillMaxWidth().desktopFormKeys(
                enterBehavior = DesktopFormEnterBehavior.Submit,
                submitEnabled = canSubmit,
                onSubmit = submitValues,
            ),
            enabled = !submitting && state?.canEdit == true,
            label = { Text(field.label) },
            singleLine = true,
        )
        // Per-field messages use the error color and appear right under their field.
        state?.message?.let { message ->
            Text(
                message,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
    VxbeButton(onClick = submitValues, enabled = canSubmit) { Text("Send") }
}

@Composable
private fun DesktopPendingConnection(
    interaction: PendingInteractionModel.Connection,
    submissionState: QuickCheckSubmissionState,
    onConnect: (DesktopPendingConnectionRequest) -> Unit,
) {
    // Only NeedsConnection offers an action. Connecting, Checking and Unknown show status text
    // only. The interaction id goes out with the provider key.
    when (interaction.status) {
        // This button is disabled only while Submitting. Sending the request does not change the
        // local display; the shown text changes only when the caller supplies a new status.
        PendingConnectionStatus.NeedsConnection -> VxbeButton(
            onClick = {
                onConnect(
                    DesktopPendingConnectionRequest(
                        providerKey = interaction.providerKey,
                        interactionId = interaction.interactionId,
                    ),
                )
            },
            enabled = submissionState.status != QuickCheckSubmissionStatus.Submitting,
        ) { Text(DesktopPendingInteractionCopy.connect(interaction.providerLabel)) }
        PendingConnectionStatus.Connecting,
        PendingConnectionStatus.Checking,
        PendingConnectionStatus.Unknown,
        -> Text(
            DesktopPendingInteractionCopy.connectionStatus(interaction.providerLabel, interaction.status),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun DesktopPendingMcpSignIn(
    interaction: PendingInteractionModel.McpSignIn,
    submissionState: QuickCheckSubmissionState,
    onSignIn: (String) -> Unit,
) {
    // Unlike the other kinds, this button is enabled by submissionState.canSubmit rather than by
    // the status not being Submitting. Only the interaction id is passed up.
    VxbeButton(
        onClick = { onSignIn(interaction.interactionId) },
        enabled = submissionState.canSubmit,
    ) { Text(DesktopPendingInteractionCopy.signIn(interaction.displayName)) }
}

@Composable
private fun DesktopPendingLiveHandoff(
    interaction: PendingInteractionModel.LiveHandoff,
    submissionState: QuickCheckSubmissionState,
    onAnswer: (DesktopPendingInteractionAnswer) -> Unit,
    onOpenLiveHandoff: (String) -> Unit,
) {
    // One flag controls both the handoff button and Done/Cancel, so all three are disabled
    // together.
    val enabled = submissionState.status != QuickCheckSubmissionStatus.Submitting
    // Opening passes handoffId, not interactionId, and does not answer the interaction. The user
    // still has to choose Done or Cancel.
    VxbeButton(onClick = { onOpenLiveHandoff(interaction.handoffId) }, enabled = enabled) {
        Text("Open live handoff")
    }
    DesktopDoneCancel(interaction.interactionId, enabled, onAnswer)
}

@Composable
private fun DesktopPendingHumanStep(
    interaction: PendingInteractionModel.HumanStep,
    submissionState: QuickCheckSubmissionState,
    onAnswer: (DesktopPendingInteractionAnswer) -> Unit,
) {
    // A human step offers only Done or Cancel, disabled only while Submitting.
    DesktopDoneCancel(
        interactionId = interaction.interactionId,
        enabled = submissionState.status != QuickCheckSubmissionStatus.Submitting,
        onAnswer = onAnswer,
    )
}

@Composable
private fun DesktopPendingConfirmation(
    interaction: PendingInteractionModel.Confirmation,
    submissionState: QuickCheckSubmissionState,
    onAnswer: (DesktopPendingInteractionAnswer) -> Unit,
) {
    // The caller receives the fixed option ids confirm and decline. These are literal strings
    // here, so the receiving side has to match them exactly.
    val enabled = submissionState.status != QuickCheckSubmissionStatus.Submitting
    // The operation summary is shown above the buttons so the user sees what will run before
    // choosing.
    Text(interaction.operationSummary, style = MaterialTheme.typography.bodyMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.controlInset)) {
        VxbeButton(
            onClick = {
                onAnswer(
                    DesktopPendingInteractionAnswer(
                        interactionId = interaction.interactionId,
                        answer = CheckInAnswer.Option("confirm"),
                    ),
                )
            },
            enabled = enabled,
        ) { Text("Yes, run it") }
        VxbeOutlinedButton(
            onClick = {
                onAnswer(
                    DesktopPendingInteractionAnswer(
                        interactionId = interaction.interactionId,
                        answer = CheckInAnswer.Option("decline"),
                    ),
                )
            },
            enabled = enabled,
        ) { Text("No") }
    }
}

/**
 * Shared by the live handoff and human step kinds. It answers with the literal option ids done or
 * cancel for the given interaction id.
 */
@Composable
private fun DesktopDoneCancel(
    interactionId: String,
    enabled: Boolean,
    onAnswer: (DesktopPendingInteractionAnswer) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.controlInset)) {
        VxbeButton(
            onClick = {
                onAnswer(
                    DesktopPendingInteractionAnswer(
                        interactionId = interactionId,
                        answer = CheckInAnswer.Option("done"),
                    ),
                )
            },
            enabled = enabled,
        ) { Text("Done") }
        VxbeOutlinedButton(
            onClick = {
                onAnswer(
                    DesktopPendingInteractionAnswer(
                        interactionId = interactionId,
                        answer = CheckInAnswer.Option("cancel"),
                    ),
                )
            },
            enabled = enabled,
        ) { Text("Cancel") }
    }
}
