/*
 * Composable form sections for the desktop Buddy core editor, covering Buddy's name, working
 * instructions and the human-core profile. Every section reads and writes one
 * BuddyCoreEditorDraft, which rememberDraft creates and which the caller must pass to each
 * section. Saving goes through caller callbacks, and a saving or renaming flag from the caller
 * disables the inputs while a save runs. Each text field adds desktopFormKeys, with an Enter
 * behavior that depends on the field: submit, submit with a primary modifier, move to the next
 * field, or the defaults.
 */
package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import space.pritezo.app.data.BuddyCoreScreenState

/** Form subcomponents for the Buddy core editor on desktop. */
internal object DesktopBuddyCoreEditorComponents {
    @Composable
    fun rememberDraft(state: BuddyCoreScreenState.Loaded): BuddyCoreEditorDraft {
        val humanCoreVersion = state.humanCore?.canonicalVersion
        // The draft is rebuilt only when the human core's canonicalVersion changes, or when it
        // turns null. Any other recomposition keeps the user's unsaved edits.
        val draft = remember(humanCoreVersion) { BuddyCoreEditorDraft(state) }
        // The name is synced on its own, so a rename that reaches state overwrites only
        // draft.buddyName and leaves the other edits in place.
        LaunchedEffect(state.buddyName) {
            draft.buddyName = state.buddyName
        }
        // The email handle is worked out again on each composition, but it is copied into the
        // draft only when its value changes.
        LaunchedEffect(currentEmailHandle(state)) {
            draft.emailName = currentEmailHandle(state)
        }
        return draft
    }

    @Composable
    fun BuddyNameField(
        state: BuddyCoreScreenState.Loaded,
        draft: BuddyCoreEditorDraft,
        onRenameBuddy: (String) -> Unit,
    ) {
        // Saving needs a non-blank name that differs from the current one after trimming. For
        // example, " Ava " against a stored "Ava" trims to "Ava", so canSave is false. Whitespace
        // alone is blank, so it is false too.
        val canSave = draft.buddyName.isNotBlank() && draft.buddyName.trim() != state.buddyName
        // The Enter key and the button both call this one lambda, so both obey the canSave check
        // and both send the trimmed name.
        val saveName = {
            if (canSave) {
                onRenameBuddy(draft.buddyName.trim())
            }
        }
        Text("What Buddy goes by", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = draft.buddyName,
            onValueChange = { draft.buddyName = it },
            modifier =
                Modifier.fillMaxWidth().desktopFormKeys(
                    enterBehavior = DesktopFormEnterBehavior.Submit,
                    submitEnabled = !state.renaming && canSave,
                    onSubmit = saveName,
                ),
            enabled = !state.renaming,
            label = { Text("Buddy name") },
            supportingText = { Text("Press Enter to save the new name.") },
            singleLine = true,
        )
        // This is the same condition as submitEnabled above, so the button and the Enter key are
        // active in exactly the same cases.
        VxbeButton(saveName, enabled = !state.renaming && canSave) {
            Text("Save name")
        }
    }

    @Composable
    fun BuddyInstructionsFields(
        saving: Boolean,
        draft: BuddyCoreEditorDraft,
        onSave: () -> Unit,
    ) {
        Text("How you and Buddy work together", style = MaterialTheme.typography.titleMedium)
        // This is a multi-line field, so its submit uses SubmitWithPrimaryModifier and calls the
        // caller's onSave. The saving flag blocks both editing and submitting.
        OutlinedTextField(
            value = draft.instructions,
            onValueChange = { draft.instructions = it },
            modifier =
                Modifier.fillMaxWidth().desktopFormKeys(
                    enterBehavior = DesktopFormEnterBehavior.SubmitWithPrimaryModifier,
                    submitEnabled = !saving,
                    onSubmit = onSave,
                ),
            enabled = !saving,
            label = { Text("Instructions") },
            supportingText = { Text("How Buddy should work with you.") },
        )
    }

    @Composable
    fun HumanCoreFields(
        saving: Boolean,
        draft: BuddyCoreEditorDraft,
        onSave: () -> Unit,
    ) {
        Text("Your basics with Buddy", style = MaterialTheme.typography.titleMedium)
        Text(
            "Add what you'd like Buddy to always have on hand.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The identity row of preferred name, language and timezone is drawn above the longer
        // free-text fields.
        HumanCoreIdentityFields(saving, draft)
        OutlinedTextField(
            value = draft.aboutYou,
            onValueChange = { draft.aboutYou = it },
            modifier =
                Modifier.fillMaxWidth().desktopFormKeys(
                    enterBehavior = DesktopFormEnterBehavior.SubmitWithPrimaryModifier,
                    submitEnabled = !saving,
                    onSubmit = onSave,
                ),
            enabled = !saving,
            label = { Text("About you") },
            supportingText = { Text("A few words about who you are.") },
            minLines = 2,
        )
        // The default desktopFormKeys() is given no onSubmit, so this field cannot trigger a save
        // from the keyboard. The same holds for communication preferences below.
        OutlinedTextField(
            value = draft.accessibilityNeeds,
            onValueChange = { draft.accessibilityNeeds = it },
            modifier = Modifier.fillMaxWidth().desktopFormKeys(),
            enabled = !saving,
            label = { Text("Accessibility needs") },
        )
        OutlinedTextField(
            value = draft.communicationPreferences,
            onValueChange = { draft.communicationPreferences = it },
            modifier = Modifier.fillMaxWidth().desktopFormKeys(),
            enabled = !saving,
            label = { Text("Communication preferences") },
        )
        OutlinedTextField(
            value = draft.globalFacts,
            onValueChange = { draft.globalFacts = it },
            modifier =
                Modifier.fillMaxWidth().desktopFormKeys(
                    enterBehavior = DesktopFormEnterBehavior.SubmitWithPrimaryModifier,
                    submitEnabled = !saving,
                    onSubmit = onSave,
                ),
            enabled = !saving,
            label = { Text("Facts to remember") },
            supportingText = { Text("Things Buddy should always know.") },
            minLines = 2,
        )
        // Unlike the name button, this one has no check for changes. Only the saving flag gates
        // it, so the draft can be saved unchanged.
        VxbeButton(onSave, enabled = !saving) {
            Text("Save human core")
        }
    }

    @Composable
    private fun HumanCoreIdentityFields(
        saving: Boolean,
        draft: BuddyCoreEditorDraft,
    ) {
        // Each of the three fields takes weight 1f, so they split the row width evenly with 12.dp
        // gaps between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            HumanCoreIdentityField(
                value = draft.preferredName,
                onValueChange = { draft.preferredName = it },
                label = "What Buddy should call you",
                saving = saving,
                modifier = Modifier.weight(1f),
            )
            HumanCoreIdentityField(
                value = draft.language,
                onValueChange = { draft.language = it },
                label = "Language",
                saving = saving,
                modifier = Modifier.weight(1f),
            )
            HumanCoreIdentityField(
                value = draft.timezone,
                onValueChange = { draft.timezone = it },
                label = "Timezone",
                saving = saving,
                modifier = Modifier.weight(1f),
            )
        }
    }

    @Composable
    private fun HumanCoreIdentityField(
        value: String,
        onValueChange: (String) -> Unit,
        label: String,
        saving: Boolean,
        modifier: Modifier,
    ) {
        // The single-line identity fields use MoveNext, so Enter moves focus onward instead of
        // saving. They have no onSubmit to call.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier.desktopFormKeys(enterBehavior = DesktopFormEnterBehavior.MoveNext),
            enabled = !saving,
            label = { Text(label) },
            singleLine = true,
        )
    }
}
