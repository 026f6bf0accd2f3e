package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun DesktopDocumentConflictNotice(actions: DesktopEditableArtifactPanelActions) {
    VxbeCard(modifier = Modifier.fillMaxWidth(), accent = VxbeWarning) {
        Column(
            modifier = Modifier.padding(VxbeDesktopSpacing.contentInset),
            verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.micro),
        ) {
            Text("This document changed while you were editing", style = MaterialTheme.typography.titleSmall)
            DesktopPanelNote(
                text = "Buddy saved a newer version. Load it to see those changes, or save yours to replace it.",
            )
            Row(
                modifier = Modifier.padding(top = VxbeDesktopSpacing.micro),
                horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
                verticalAlignment = Alignment.Top,
            ) {
                VxbeButton(
                    onClick = actions.onAdoptLatest,
                ) {
                    Text("Load Buddy's Version")
                }
                VxbeOutlinedButton(
                    onClick = actions.onOverwriteLatest,
                ) {
                    Text("Save Mine Over It")
                }
            }
        }
    }
}

/**
 * Renders a loading, error or ready view depending on the presentation state.
 */
@Composable
private fun DesktopEditableArtifactPanel(
    panelRequest: DesktopAgentPanelRequest,
    offsetPx: Int,
    presentationState: DesktopEditableArtifactPresentationState,
    actions: DesktopEditableArtifactPanelActions,
) {
    val artifact = panelRequest.panel
    DesktopAgentPanelSurface(panelRequest) { showBack ->
        Column(
            Modifier.fillMaxSize().padding(all = VxbeDesktopSpacing.contentInset),
            verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
        ) {
            when (presentationState) {
                is DesktopEditableArtifactPresentationState.Loading -> {
                    IdleMascot(
                        message = "Preparing...",
                        phrase = desktopBuddyIdlePhrases["loading"] ?: "Just a moment...",
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        instanceKey = "${panelRequest.requestId}-document-loading-$offsetPx",
                        size = 112.dp,
                    )
                }
                is DesktopEditableArtifactPresentationState.Error -> {
                    DesktopPanelSection(
                        text = "Could not load this panel",
                        style = MaterialTheme.typography.titleMedium,
                    ) {
                        DesktopPanelNote(text = presentationState.message, color = VxbeDanger)
                    }
                }
                is DesktopEditableArtifactPresentationState.Ready -> {
                    val model = presentationState.model
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
                        verticalAlignment = Alignment.Top,
                    ) {
                        showBack()
                        FilledTonalIconButton(onClick = actions.onClose) {
                            Icon(Icons.Filled.Close, contentDescription = "Close panel")
                        }
                        // Weight makes the title field take whatever width is left after the back
                        // and close buttons.
                        DesktopPanelSection(Modifier.weight(1f)) {
                            DesktopPanelField(
                                label = "Panel title",
                                value = model.state.draftLabel,
                                onValueChange = actions.onLabelChanged,
                                supportingText = "Required",
                            )
                        }
                    }

                    // Shown only while a conflict is flagged. Its two buttons either take the
                    // newer saved version or write this draft over it.
                    if (model.state.hasConflict) {
                        DesktopDocumentConflictNotice(actions)
                    }

                    // The reference and feedback lines appear in every ready state, whether or not
                    // the content is loaded.
                    DesktopPanelReference(artifact.title)
                    DesktopPanelFeedback(artifact.state, model.status, model.error)

                    // Checked before the blank payload test, so a panel that still needs loading
                    // shows the load button even when its payload is blank.
                    if (model.needsLoad) {
                        // Weight fills the height left in the column, so the load button sits
                        // centered in the free space.
                        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                            VxbeButton(
                                model.loadActionTitle,
                                onClick = actions.onLoadRequested,
                                leading = ::IconGlyph,
                            )
                        }
                    } else if (artifact.payloadJson.isBlank()) {
                        DesktopPanelNote(
                            text = DesktopPanelText.PRIVATE_ARTIFACT_CONTENT,
                            modifier = Modifier.weight(1f).padding(top = VxbeDesktopSpacing.regular),
                        )
                    } else {
                        // The document controls are given the whole presentation state, not just
                        // the model.
                        DesktopEditableArtifactDocumentControls(presentationState, actions)
                        DesktopPanelSection(Modifier.fillMaxWidth().weight(1f)) {
                            VxbeTextField(
                                value = model.state.draftText,
                                onValueChange = actions.onTextChanged,
                                singleLine = false,
                                textStyle = DesktopMono.copy(fontSize = VxbeDesktopTypeScale.body),
                                modifier = Modifier.fillMaxWidth().weight(1f),
                            )
                        }
                    }
                }
            }
        }
    }
}
