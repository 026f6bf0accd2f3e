/*
 * Picks what to show from the email address state: nothing when hidden, a title and an error line
 * when unavailable, or an editor when available. The editor holds no text state of its own; the
 * caller owns the typed name, receives each edit through onTypedNameChange and is handed the claim
 * through onClaim. Pressing Enter in the field and clicking the button run the same submit action,
 * gated by one canClaim check.
 */
package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import space.pritezo.app.data.BuddyEmailAddressState
import space.pritezo.app.ui.settings.BuddyEmailAddressCopy

/**
 * Email address settings: a bordered field for the address name, a live preview, and a
 * Claim/Change button. No email syntax is validated here; the typed name is simply
 * reported through [onClaim].
 */
@Composable
fun DesktopBuddyEmailAddressSection(
    buddyName: String,
    emailAddress: BuddyEmailAddressState,
    typedName: String,
    onTypedNameChange: (String) -> Unit,
    otherSaveInFlight: Boolean,
    onClaim: (String) -> Unit,
) {
    when (emailAddress) {
        // Hidden renders nothing at all, not even the section title.
        BuddyEmailAddressState.Hidden -> Unit
        BuddyEmailAddressState.Unavailable -> {
            Text("Email address", style = MaterialTheme.typography.titleMedium)
            DesktopStatusMessage(BuddyEmailAddressCopy.unavailableLine(buddyName), isError = true)
        }
        is BuddyEmailAddressState.Available ->
            DesktopBuddyEmailAddressEditor(
                buddyName = buddyName,
                emailAddress = emailAddress,
                typedName = typedName,
                onTypedNameChange = onTypedNameChange,
                // Another save in flight blocks this claim too.
                busy = otherSaveInFlight || emailAddress.claiming,
                onClaim = onClaim,
            )
    }
}

/**
 * Builds the title, a status line that depends on whether an address is already claimed, the
 * handle field, the button, any outcome message and the list of previous addresses.
 */
@Composable
private fun DesktopBuddyEmailAddressEditor(
    buddyName: String,
    emailAddress: BuddyEmailAddressState.Available,
    typedName: String,
    onTypedNameChange: (String) -> Unit,
    busy: Boolean,
    onClaim: (String) -> Unit,
) {
    // Claiming the handle that is already in use is blocked.
    val canClaim = !busy && typedName.isNotBlank() && typedName.trim() != emailAddress.handle
    // Keyed on all three captured values so Enter and the button never run a stale check; the
    // inner guard repeats canClaim. onClaim gets the untrimmed text, while the comparison uses the
    // trimmed text: with handle "sam", typing " sam " trims to "sam", so no claim is allowed.
    val submitClaim = remember(canClaim, onClaim, typedName) { { if (canClaim) onClaim(typedName) } }

    Text("Email address", style = MaterialTheme.typography.titleMedium)
    // A local copy lets the null check narrow the type for claimedLine and the button label.
    val claimedAddress = emailAddress.address
    Text(
        text =
            if (claimedAddress == null) BuddyEmailAddressCopy.introLine(buddyName)
            else BuddyEmailAddressCopy.claimedLine(buddyName, claimedAddress),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Disabled while busy, so edits and Enter submits stop together.
    OutlinedTextField(
        value = typedName,
        onValueChange = onTypedNameChange,
        modifier = Modifier.fillMaxWidth().desktopFormKeys(
            enterBehavior = DesktopFormEnterBehavior.Submit,
            submitEnabled = canClaim,
            onSubmit = submitClaim,
        ),
        enabled = !busy,
        label = { Text("Handle") },
        suffix = { Text("@${emailAddress.addressDomain}") },
        // Live preview of the full address, derived from the field on every keystroke.
        supportingText = {
            if (typedName.isNotBlank()) {
                // Blank input shows no preview at all.
                Text(BuddyEmailAddressCopy.previewAddress(typedName, emailAddress.addressDomain))
            }
        },
        singleLine = true,
    )
    VxbeButton(onClick = submitClaim, enabled = canClaim) {
        // "Change" appears only once an address is claimed, matching the intro or claimed line
        // above.
        Text(if (claimedAddress == null) "Claim" else "Change")
    }
    // Shown only when an outcome exists; outcomeIsError decides the error styling.
    emailAddress.outcome?.let { outcome ->
        DesktopStatusMessage(
            message = BuddyEmailAddressCopy.outcomeLine(outcome, buddyName, claimedAddress),
            isError = BuddyEmailAddressCopy.outcomeIsError(outcome),
        )
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = BuddyEmailAddressCopy.keepNote(buddyName),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // One line per earlier address, in list order; an empty list leaves only the keep note.
        emailAddress.previousAddresses.forEach { previous ->
            Text(
                text = BuddyEmailAddressCopy.previousAddressLine(
                    address = previous.address,
                    buddyName = buddyName,
                    acceptsMailUntil = previous.acceptsMailUntil,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
