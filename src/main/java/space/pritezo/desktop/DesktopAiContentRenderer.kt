/*
 * Renders the desktop UI for the optional conversation-review setting: a collapsible explanation
 * and a switch that follows an AiContentObservabilityPreferenceState. Explanation keeps only its
 * own expand flag. PreferenceState holds no state of its own. It maps the given state's
 * confirmedEnabled, loading, saving, canEdit and message onto a loading row, a retry row or the
 * toggle with status lines. User actions leave through the onRefresh and onSetEnabled callbacks,
 * so the caller owns loading and saving and passes the new state back in.
 */
package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import space.pritezo.app.ui.settings.AiContentObservabilityPreferenceState

/**
 * Desktop rendering of the AI content observability explanation
 * expander and the preference toggle, driven by an
 * `AiContentObservabilityPreferenceState`.
 */
internal object DesktopAiContentRenderer {
    @Composable
    fun Explanation() {
        // The flag is held by remember, so it survives recomposition but goes back to collapsed
        // once this composable leaves the composition. Each Explanation call has its own flag.
        var expanded by remember { mutableStateOf(false) }
        Text(
            "We don't sell your data, use it for targeted ads, or train our models on your conversations.",
            style = MaterialTheme.typography.bodyLarge,
        )
        // The long text is composed only while expanded; the short summary above it always shows.
        if (expanded) {
            Text(
                "Buddy stores your conversations, files, work, and memory so the relationship can continue. VXBE records content-free events, outcomes, timing, failures, usage, and cost to keep Buddy reliable and sustainable. Technical logs can also include request and network metadata, but ordinary analytics and service logs do not contain your messages. Optional conversation review is off unless you turn this on. You can also share a conversation deliberately through feedback; VXBE asks first and deletes that share during periodic cleanup after it has served its purpose. Quality signals such as frustration stay content-free. A message flagged as a possible attempt to bypass Buddy's safeguards, or as a request for help committing a crime or harming someone, may be held for review by a person at VXBE, along with the words of up to three messages before it. Because Buddy is for adults, a message in which someone says they're under 18 is held the same way. A classifier alone cannot punish your account, and anything the review doesn't confirm is deleted. AI services process messages and derived context to answer, understand media, search memory, and do requested work. VXBE-funded routes deny provider training and do not enable OpenRouter's optional prompt logging, though an underlying AI provider may keep content temporarily for security, operation, or legal requirements. Connected apps process the information needed for actions you request under their own terms.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Flipping the flag recomposes, which both reveals or hides the text and swaps the button
        // label.
        VxbeTextButton(onClick = { expanded = !expanded }) {
            Text(if (expanded) "Show less" else "Learn more")
        }
    }

    @Composable
    fun PreferenceState(
        state: AiContentObservabilityPreferenceState,
        onRefresh: () -> Unit,
        onSetEnabled: (Boolean) -> Unit,
    ) {
        // Reading the value into a local lets the null check below smart-cast it to Boolean for
        // Toggle.
        val enabled = state.confirmedEnabled
        if (enabled == null) {
            // Unknown choice: show loading or a retry row instead of
            // guessing either way.
            if (state.loading) {
                // A null message falls back to the neutral checking text.
                DesktopLoading(state.message ?: "Checking your current choice…")
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A non-null message shows in the error colour as the reason for the retry.
                    // With loading false and message null, the neutral checking text still appears
                    // beside a Retry button.
                    Text(
                        state.message ?: "Checking your current choice…",
                        color =
                            if (state.message != null) {
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                        modifier = Modifier.weight(1f),
                    )
                    // This only calls onRefresh; the row stays until the caller supplies a state
                    // with loading set or a confirmed choice.
                    VxbeTextButton(onClick = onRefresh) { Text("Retry") }
                }
            }
            // Returning early keeps the switch hidden until the choice is known, so a value that
            // was never read cannot be shown or flipped.
            return
        }
        // The switch shows the confirmed value, not a pending one. A save in progress only adds
        // the text below until the caller updates confirmedEnabled.
        Toggle(
            enabled = enabled,
            canEdit = state.canEdit,
            onSetEnabled = onSetEnabled,
        )
        // saving and message are checked separately, so both lines can appear together.
        if (state.saving) {
            Text(
                "SAVING your choice…",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        state.message?.let { message ->
            Text(
                message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    @Composable
    private fun Toggle(
        enabled: Boolean,
        canEdit: Boolean,
        onSetEnabled: (Boolean) -> Unit,
    ) {
        // Toggle is stateless: the switch position comes straight from enabled and changes only
        // when the caller passes a new value.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = VxbeDesktopShapes.workSurface,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 1.dp,
        ) {
            Row(
                modifier = Modifier.padding(20.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the texts the remaining width, so the Switch keeps its natural
                // size at the end of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        "Share new conversations for review",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        if (enabled) {
                            "On: new AI requests and responses use the optional quality-review route."
                        } else {
                            "Off: your new conversations aren't shared for review unless you choose to share one."
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // When canEdit is false the switch is disabled but still shows the current value.
                // onCheckedChange receives the requested value, which is the opposite of enabled.
                Switch(
                    checked = enabled,
                    enabled = canEdit,
                    onCheckedChange = onSetEnabled,
                )
            }
        }
    }
}
