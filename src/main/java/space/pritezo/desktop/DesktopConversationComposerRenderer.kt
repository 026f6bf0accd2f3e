/*
 * Draws the message composer from DesktopComposerState and reports every user action through
 * DesktopComposerActions. The text being edited lives in a DesktopComposerEditingBuffer that is
 * remembered per focus key. Each edit goes first into that buffer and is then reported as the
 * draft. Keyboard shortcuts, the main button and the voice controller all lead to
 * sendComposerDraft or steerComposerDraft. Both of these cancel voice input, hand the text to the
 * actions, then clear the buffer and report an empty draft. Voice results come back into the same
 * buffer through an effect that watches the controller's state.
 */
package space.pritezo.desktop

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.awt.Toolkit
import space.pritezo.app.ui.home.HomeScreenCopy

/**
 * The conversation composer: pending attachments, the draft field, voice input, and the send or
 * stop action. The draft lives in an editing buffer and is reported through [onDraftChange].
 */
internal class DesktopConversationComposerRenderer(
    internal val state: DesktopComposerState,
    internal val actions: DesktopComposerActions,
) {
    /**
     * The single path by which the draft reaches the actions: used for each keystroke, and with ""
     * after a send or steer.
     */
    fun onDraftChange(draft: String) {
        actions.onDraftChange(draft)
    }

    @Composable
    fun content() {
        // The scope is tied to this composition, so any work the voice controller starts in it
        // ends when the composer leaves.
        val scope = rememberCoroutineScope()
        val speechTelemetry = LocalDesktopSpeechTelemetry.current
        // Remembered without keys, so one controller serves the composer for its whole time in
        // composition, using the scope and telemetry captured on first composition.
        val voiceInput = remember {
            DesktopVoiceInputController(
                scope = scope,
                recorder = DesktopJavaSoundAudioRecorder(),
                recognizer = DesktopSpeechInputRuntime.recognizer,
                telemetry = speechTelemetry,
            )
        }
        // Teardown of the controller is left to VoiceInputDisposableEffect when the composer
        // leaves composition.
        DisposableEffect(voiceInput) { VoiceInputDisposableEffect(voiceInput) }
        val voiceInputState = voiceInput.state.collectAsState()
        // A new focus key is a new conversation, so the buffer starts again from its saved draft.
        val editingBuffer = remember(state.focusRequestKey) { DesktopComposerEditingBuffer(state.draftText) }
        // Restarts on every voice state change and hands the new state, with the buffer, to
        // applyVoiceInputResult.
        LaunchedEffect(voiceInputState.value) {
            applyVoiceInputResult(editingBuffer, this@DesktopConversationComposerRenderer, voiceInput, voiceInputState)
        }
        val focusRequester = remember { FocusRequester() }
        // Shares its key with the editing buffer, so a new focus key both reloads the draft and
        // puts the caret in the field.
        LaunchedEffect(state.focusRequestKey) { requestComposerFocus(focusRequester) }
        // Tracked only so the placeholder can react to focus.
        var focused by remember { mutableStateOf(false) }
        // Three actions over the same buffer: send is used by the main button, sendShortcut by
        // Enter, and steer by Ctrl or Cmd + Enter.
        val send = ComposerSendAction(editingBuffer, this, voiceInput)
        val sendShortcut = ComposerSendShortcutAction(editingBuffer, this, voiceInput)
        val steer = ComposerSteerAction(editingBuffer, voiceInput, this)
        val hasPendingAttachment = state.pendingAttachments.isNotEmpty()
        // With Buddy responding and nothing typed, the main action stops the reply instead.
        val stopping = state.canStopResponse && editingBuffer.text.isBlank() && !hasPendingAttachment

        Surface(
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Message composer" },
            shape = VxbeDesktopShapes.composer,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(VxbeDesktopSpacing.hairline, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column(
                modifier = Modifier.padding(
                    horizontal = VxbeDesktopSpacing.controlInset,
                    vertical = VxbeDesktopSpacing.tight,
                ),
                verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.micro),
            ) {
                // One row per pending attachment, named by its display name, then its title, then
                // "Attachment".
                state.pendingAttachments.forEach { attachment ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = attachment.displayName ?: attachment.title ?: "Attachment",
                            modifier = Modifier.weight(1f, fill = false),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = VxbeDesktopType.interfaceMeta,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Removing takes the last pending attachment, so only its row has the control.
                        if (attachment === state.pendingAttachments.last()) {
                            IconButton(
                                onClick = actions.onRemoveAttachment,
                                modifier = Modifier.size(VxbeDesktopSpacing.compactControlHeight),
                            ) {
                                Icon(Icons.Rounded.Close, "Remove attachment", Modifier.size(16.dp))
                            }
                        }
                    }
                }
                // Attachment hints come from the current drag, where the attachment came from,
                // busy and error state.
                val guidance = desktopAttachmentGuidance(
                    dragState = state.attachmentDragState,
                    inputOrigin = state.attachmentInputOrigin,
                    attachmentBusy = state.attachmentBusy,
                    // Each add goes beside the pending attachments; none replaces one.
                    replacingAttachment = false,
                    attachmentError = state.attachmentError,
                )
                // Skipped when the hint is empty; otherwise the whole guidance value is the
                // animation target, so a change to any of its parts animates.
                if (guidance.text.isNotEmpty()) {
                    AnimatedContent(targetState = guidance, label = "Composer attachment guidance", content = composerAttachmentGuidance)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Adding is disabled while an attachment is being processed.
                    IconButton(onClick = actions.onChooseAttachment, enabled = !state.attachmentBusy) {
                        Icon(Icons.Rounded.AttachFile, "Add a file")
                    }
                    Box(Modifier.weight(1f).heightIn(min = VxbeDesktopSpacing.controlHeight), contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn under the field in the same box;
                        // desktopComposerPlaceholderVisible decides from the text and focus.
                        if (desktopComposerPlaceholderVisible(editingBuffer.text, focused)) {
                            Text(
                                text = HomeScreenCopy.COMPOSER_PLACEHOLDER,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = VxbeDesktopType.conversationBody,
                            )
                        }
                        // Grows to eight lines, then scrolls inside the field.
                        BasicTextField(
                            value = editingBuffer.text,
                            onValueChange = { text ->
                                editingBuffer.replace(text)
                                onDraftChange(text)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(focusRequester)
                                .onFocusChanged { focused = it.isFocused }
                                .onPreviewKeyEvent { event ->
                                    // Ctrl + V with a picture or files on the clipboard adds them
                                    // the way a drop does; a text paste reaches the field.
                                    val pasted = if (event.type == KeyEventType.KeyDown && event.key == Key.V && (event.isCtrlPressed || event.isMetaPressed)) {
                                        // The clipboard is read only for a Ctrl or Cmd + V
                                        // key-down, and kept only if it carries something
                                        // desktopAttachmentTransferAvailable accepts; in every
                                        // other case the paste falls through to the field as text.
                                        Toolkit.getDefaultToolkit().systemClipboard.getContents(null)?.takeIf(::desktopAttachmentTransferAvailable)
                                    } else {
                                        null
                                    }
                                    // Enter sends, Shift + Enter starts a new line, and Ctrl + Enter
                                    // sends the draft as the next step while Buddy is responding.
                                    if (pasted != null) {
                                        actions.onAttachmentTransfer(pasted, DesktopAttachmentInputOrigin.Paste)
                                        // Returning true consumes the key, so the field does not
                                        // also paste the clipboard's text.
                                        true
                                    } else if (event.type != KeyEventType.KeyDown || event.key != Key.Enter || event.isShiftPressed) {
                                        // Key-ups, keys other than Enter, and Shift + Enter pass
                                        // through, which is how Shift + Enter reaches the field as
                                        // a new line.
                                        false
                                    } else if ((event.isCtrlPressed || event.isMetaPressed) && state.canStopResponse) {
                                        steer()
                                        true
                                    } else {
                                        // Plain Enter is consumed even when there is nothing to
                                        // send, so it never inserts a line break.
                                        sendShortcut()
                                        true
                                    }
                                },
                            textStyle = VxbeDesktopType.conversationBody.copy(color = MaterialTheme.colorScheme.onSurface),
                            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                            maxLines = 8,
                        )
                    }
                    // Toggles between starting and finishing a recording; it is disabled while the
                    // recording is being transcribed.
                    val voiceState = voiceInputState.value
                    IconButton(
                        onClick = {
                            if (voiceState == DesktopVoiceInputState.Recording) {
                                voiceInput.finishRecording()
                            } else {
                                voiceInput.startRecording()
                            }
                        },
                        enabled = voiceState != DesktopVoiceInputState.Transcribing,
                    ) {
                        Icon(
                            imageVector = if (voiceState == DesktopVoiceInputState.Recording) Icons.Rounded.StopCircle else Icons.Rounded.Mic,
                            contentDescription = if (voiceState == DesktopVoiceInputState.Recording) "Finish dictation" else "Dictate",
                        )
                    }
                    // Stops the reply or sends, following stopping. It is enabled whenever either
                    // action has something to act on.
                    IconButton(
                        onClick = { if (stopping) actions.onStopResponse() else send() },
                        enabled = stopping || editingBuffer.text.isNotBlank() || hasPendingAttachment,
                    ) {
                        AnimatedContent(targetState = stopping, label = "Composer send icon", content = composerSendIcon)
                    }
                }
                // No speech shows as a plain notice and an unavailable recognizer as an error;
                // every other voice state shows nothing here.
                when (val voiceState = voiceInputState.value) {
                    is DesktopVoiceInputState.NoSpeech -> DesktopStatusMessage(voiceState.message, isError = false)
                    is DesktopVoiceInputState.Unavailable -> DesktopStatusMessage(voiceState.message, isError = true)
                    else -> Unit
                }
                // desktopComposerSteerHintVisible decides from the draft, whether a reply is
                // running and whether an attachment is pending.
                if (desktopComposerSteerHintVisible(editingBuffer.text, state.canStopResponse, hasPendingAttachment)) {
                    Text(
                        text = DesktopComposerCopy.STEER_SHORTCUT_HINT,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = VxbeDesktopType.interfaceMeta,
                    )
                }
            }
        }
    }
}

/**
 * Sends the draft, with any pending attachment, and clears it once the send is accepted.
 */
internal fun sendComposerDraft(
    editingBuffer: DesktopComposerEditingBuffer,
    renderer: DesktopConversationComposerRenderer,
    voiceInput: DesktopVoiceInputController,
) {
    // The buffer builds the message, knowing whether attachments are pending; a null result
    // returns before voice input is touched or anything is sent.
    val message = editingBuffer.messageForSend(renderer.state.pendingAttachments.isNotEmpty()) ?: return
    voiceInput.cancel()
    // The draft is cleared only when onSend accepts the message; a refused send leaves the text in
    // place for another try.
    if (renderer.actions.onSend(message)) {
        editingBuffer.clear()
        renderer.onDraftChange("")
    }
}

/**
 * Hands the draft to Buddy as the next step of the reply in progress, then clears it.
 */
internal fun steerComposerDraft(
    editingBuffer: DesktopComposerEditingBuffer,
    voiceInput: DesktopVoiceInputController,
    renderer: DesktopConversationComposerRenderer,
) {
    // Only the text is steered; pending attachments are not checked, and a blank draft returns
    // with nothing changed.
    val message = editingBuffer.text.takeIf { it.isNotBlank() } ?: return
    voiceInput.cancel()
    // The result of onSteer is not checked, so the draft is cleared whatever happens to the steer.
    renderer.actions.onSteer(message)
    editingBuffer.clear()
    renderer.onDraftChange("")
}
