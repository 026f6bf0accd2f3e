/*
 * Renders the desktop chat rows: the user's own messages as right-aligned bordered bubbles, buddy
 * replies with markdown, media, streaming indicators and hover-revealed feedback and copy actions,
 * and system notices with an optional action button. Extension helpers on ChatEntry pull media and
 * time labels out of every entry kind, so callers can treat entries alike. DesktopBuddyMessage
 * owns one hover interaction source. The body Box records hover on it, and the action row reads
 * the collected flag, so the actions react only to the pointer being over the reply itself.
 * Callbacks are bundled into DesktopBuddyMessageCallbacks and handed to both the content and the
 * follow-up sections.
 */
package space.pritezo.desktop

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.model.State
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import space.pritezo.app.ui.media.ThreadMediaAttachment
import space.pritezo.app.ui.media.ThreadMediaContentLoader
import space.pritezo.app.ui.media.ThreadMediaContentStreamLoader
import space.pritezo.app.ui.model.ChatEntry
import space.pritezo.app.ui.model.MessageFeedbackVerdict
import space.pritezo.app.ui.model.SavedItem
import space.pritezo.app.ui.model.SystemNoticeActionKind

/**
 * How long, in milliseconds, the check icon stays after a copy before DesktopMessageCopyAction
 * resets copied to false (1,600 ms).
 */
private const val DESKTOP_MESSAGE_COPIED_CONFIRMATION_MILLIS = 1_600L

/**
 * Only the two message kinds carry media, and every other kind yields an empty list. This when is
 * an expression with no else branch, so adding a ChatEntry subtype will not compile until it is
 * listed here.
 */
fun ChatEntry.desktopThreadMedia(): List<ThreadMediaAttachment> =
    when (this) {
        is ChatEntry.FromYou -> media
        is ChatEntry.FromBuddy -> media
        is ChatEntry.BuddyWorkTrace,
        is ChatEntry.PendingInteractionCard,
        is ChatEntry.SystemNotice,
        is ChatEntry.DayMarker,
        -> emptyList()
    }

/**
 * Day markers reuse their label as the time label. Work traces, pending cards and notices have
 * none and return null.
 */
fun ChatEntry.desktopTimeLabel(): String? =
    when (this) {
        is ChatEntry.FromYou -> timeLabel
        is ChatEntry.FromBuddy -> timeLabel
        is ChatEntry.DayMarker -> label
        is ChatEntry.BuddyWorkTrace,
        is ChatEntry.PendingInteractionCard,
        is ChatEntry.SystemNotice,
        -> null
    }

/**
 * Finds the last FromBuddy in the conversation with lastOrNull and compares ids. For [FromBuddy a,
 * FromYou, FromBuddy b] it returns true for b and false for a. Because the match is by id, any
 * reply that shares the last reply's id also returns true.
 */
internal fun ChatEntry.FromBuddy.loadsLinkPreviewsOnArrival(conversation: List<ChatEntry>): Boolean =
    id == conversation.lastOrNull { it is ChatEntry.FromBuddy }?.id

/**
 * The user's bubble is an optional time label above a width-capped Surface that holds the media
 * strip, the selectable text and any YouTube embeds found in that text.
 */
@Composable
internal fun DesktopFromYouMessage(
    entry: ChatEntry.FromYou,
    showTimeLabel: Boolean,
    threadMediaContentLoader: ThreadMediaContentLoader,
    threadMediaContentStreamLoader: ThreadMediaContentStreamLoader,
    threadMediaCache: DesktopThreadMediaCache,
    onExpandImage: (DesktopExpandedThreadImage) -> Unit,
    activeVideo: DesktopThreadVideoIdentity?,
    onPlayVideo: (DesktopThreadVideoIdentity) -> Unit,
    onCloseVideo: (DesktopThreadVideoIdentity) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.End,
    ) {
        // The label shows only when the caller asks for it and the entry has one. A null timeLabel
        // draws nothing.
        if (showTimeLabel) {
            entry.timeLabel?.let { timeLabel ->
                Text(
                    text = timeLabel,
                    modifier = Modifier.padding(end = VxbeDesktopSpacing.controlInset),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = VxbeDesktopType.interfaceMeta,
                )
            }
        }
        // The dedicated bubble colour is used only when the theme background equals the desktop
        // canvas colour exactly. Any other theme falls back to surfaceVariant.
        val userMessageSurface =
            if (MaterialTheme.colorScheme.background == VxbeDesktopColors.canvas) {
                VxbeDesktopColors.userMessageSurface
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            }
        // Caps the width at 560 dp so long messages wrap instead of spanning the window. The
        // border is outlineVariant at half alpha.
        Surface(
            modifier = Modifier.widthIn(max = 560.dp),
            shape = VxbeDesktopShapes.userMessage,
            color = userMessageSurface,
            border =
                BorderStroke(
                    VxbeDesktopSpacing.hairline,
                    MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                ),
        ) {
            Column(
                modifier =
                    Modifier.padding(
                        horizontal = 6.dp,
                        vertical = 4.dp,
                    ),
                verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
                horizontalAlignment = Alignment.Start,
            ) {
                // Media is drawn before the text and regardless of it, so a message with only
                // attachments still fills its bubble.
                DesktopThreadMediaStrip(
                    media = entry.media,
                    loader = threadMediaContentLoader,
                    streamLoader = threadMediaContentStreamLoader,
                    cache = threadMediaCache,
                    onExpandImage = onExpandImage,
                    activeVideo = activeVideo,
                    onPlayVideo = onPlayVideo,
                    onCloseVideo = onCloseVideo,
                )
                // Blank text skips both the text and the embeds, which leaves only the media
                // strip.
                if (entry.text.isNotBlank()) {
                    SelectionContainer {
                        Text(
                            text = entry.text,
                            modifier =
                                Modifier.padding(
                                    horizontal = 14.dp,
                                    vertical = 8.dp,
                                ),
                            style = VxbeDesktopType.conversationBody,
                        )
                    }
                    // The embeds sit outside the SelectionContainer, so they are not part of the
                    // selectable text.
                    DesktopYouTubeEmbeds(
                        text = entry.text,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                    )
                }
            }
        }
    }
}

/**
 * A buddy reply is laid out left-aligned within the conversation measure: first the hover-aware
 * body, then the progress ticker and saved files below it.
 */
@Composable
internal fun DesktopBuddyMessage(
    entry: ChatEntry.FromBuddy,
    markdownState: State?,
    showTimeLabel: Boolean,
    onFeedback: (String, MessageFeedbackVerdict) -> Unit,
    threadMediaContentLoader: ThreadMediaContentLoader,
    threadMediaContentStreamLoader: ThreadMediaContentStreamLoader,
    threadMediaCache: DesktopThreadMediaCache,
    onExpandImage: (DesktopExpandedThreadImage) -> Unit,
    activeVideo: DesktopThreadVideoIdentity?,
    onPlayVideo: (DesktopThreadVideoIdentity) -> Unit,
    onCloseVideo: (DesktopThreadVideoIdentity) -> Unit,
    onPreviewSavedItem: (SavedItem) -> Unit,
    autoLoadLinkPreviews: Boolean,
    onOpenWebLink: (String) -> Unit = {},
) {
    // Remembered so the same source survives recomposition. The hovered flag is collected here,
    // once, and passed down so the body and the action row agree.
    val messageInteractions = remember { MutableInteractionSource() }
    val messageHovered by messageInteractions.collectIsHoveredAsState()
    // Built fresh on each recomposition without remember, so the bundle always carries the latest
    // lambdas and activeVideo.
    val callbacks =
        DesktopBuddyMessageCallbacks(
            onFeedback = onFeedback,
            threadMediaContentLoader = threadMediaContentLoader,
            threadMediaContentStreamLoader = threadMediaContentStreamLoader,
            threadMediaCache = threadMediaCache,
            onExpandImage = onExpandImage,
            activeVideo = activeVideo,
            onPlayVideo = onPlayVideo,
            onCloseVideo = onCloseVideo,
            onPreviewSavedItem = onPreviewSavedItem,
            onOpenWebLink = onOpenWebLink,
            autoLoadLinkPreviews = autoLoadLinkPreviews,
        )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.widthIn(max = VxbeDesktopSpacing.conversationMeasure),
            verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
            horizontalAlignment = Alignment.Start,
        ) {
            DesktopBuddyMessageBody(entry, markdownState, showTimeLabel, callbacks, messageInteractions, messageHovered)
            // The follow-ups are siblings of the hoverable Box rather than children, so hovering
            // the progress ticker or saved files does not reveal the actions.
            DesktopBuddyMessageFollowUps(entry, callbacks)
        }
    }
}

@Composable
private fun DesktopBuddyMessageBody(
    entry: ChatEntry.FromBuddy,
    markdownState: State?,
    showTimeLabel: Boolean,
    callbacks: DesktopBuddyMessageCallbacks,
    messageInteractions: MutableInteractionSource,
    messageHovered: Boolean,
) {
    // A Box lets the action row overlay the content's top-end corner instead of taking a row of
    // its own. Hover anywhere inside the Box counts.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .hoverable(interactionSource = messageInteractions),
    ) {
        DesktopBuddyMessageContent(entry, markdownState, showTimeLabel, callbacks)
        // Modifier.align comes from this BoxScope, which pins the actions to the top-right corner
        // over the content.
        DesktopBuddyMessageActions(entry, callbacks.onFeedback, messageHovered, Modifier.align(Alignment.TopEnd))
    }
}

@Composable
private fun DesktopBuddyMessageContent(
    entry: ChatEntry.FromBuddy,
    markdownState: State?,
    showTimeLabel: Boolean,
    callbacks: DesktopBuddyMessageCallbacks,
) {
    // Video picked from a YouTube reference in the reply; reset when the message changes.
    var requestedYouTubeVideoId by remember(entry.id, entry.text) { mutableStateOf<String?>(null) }
    Column(
        verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
        horizontalAlignment = Alignment.Start,
    ) {
        DesktopThreadMediaStrip(
            media = entry.media,
            loader = callbacks.threadMediaContentLoader,
            streamLoader = callbacks.threadMediaContentStreamLoader,
            cache = callbacks.threadMediaCache,
            onExpandImage = callbacks.onExpandImage,
            activeVideo = callbacks.activeVideo,
            onPlayVideo = callbacks.onPlayVideo,
            onCloseVideo = callbacks.onCloseVideo,
        )
        if (entry.voiceMessageUnavailable) {
            Text(
                text = "Voice message unavailable",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = VxbeDesktopType.interfaceMeta,
            )
        }
        if (showTimeLabel) {
            entry.timeLabel?.let { timeLabel ->
                Text(
                    text = timeLabel,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = VxbeDesktopType.interfaceMeta,
                )
            }
        }
        // There are three outcomes. Blank text while streaming shows the thinking state. Non-blank
        // text shows the markdown. Blank text after streaming shows no text block, only the media,
        // notice and label above.
        if (entry.text.isBlank() && entry.streaming) {
            DesktopThinkingState(
                modifier = Modifier.padding(vertical = VxbeDesktopSpacing.tight),
            )
        } else if (entry.text.isNotBlank()) {
            SelectionContainer {
                // Links in the markdown go through onOpenWebLink.
                DesktopBuddyMarkdown(
                    content = entry.text,
                    preparedState = markdownState,
                    modifier = Modifier.fillMaxWidth().padding(vertical = VxbeDesktopSpacing.micro),
                    onOpenYouTubeVideo = { requestedYouTubeVideoId = it },
                    onOpenWebLink = callbacks.onOpenWebLink,
                )
            }
            // The video id clicked in the markdown is handed in here. The consumed callback resets
            // it to null, so a later click on the same id is again a state change.
            DesktopYouTubeEmbeds(
                text = entry.text,
                requestedVideoId = requestedYouTubeVideoId,
                onRequestedVideoConsumed = { requestedYouTubeVideoId = null },
            )
            // Web source cards appear only once streaming has finished.
            if (!entry.streaming) {
                DesktopWebSourceCards(entry.webSources, callbacks.onOpenWebLink, callbacks.autoLoadLinkPreviews)
            }
        }
        // The dots trail text while more is arriving. When the text is blank, the thinking state
        // covers streaming, so the two indicators never show together.
        if (entry.streaming && entry.text.isNotBlank()) {
            DesktopStreamingDots(
                modifier =
                    Modifier.padding(
                        top = VxbeDesktopSpacing.micro,
                        bottom = VxbeDesktopSpacing.micro,
                    ),
            )
        }
    }
}

@Composable
private fun DesktopBuddyMessageActions(
    entry: ChatEntry.FromBuddy,
    onFeedback: (String, MessageFeedbackVerdict) -> Unit,
    messageHovered: Boolean,
    modifier: Modifier,
) {
    // Actions exist only for finished, non-empty replies. A streaming or blank reply gets neither
    // feedback nor copy.
    if (entry.text.isNotBlank() && !entry.streaming) {
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Feedback needs a server id. Without one, only copy is offered. The feedback buttons
            // leave composition when the pointer is not hovering, while copy only fades.
            entry.serverMessageId?.let { messageId ->
                if (messageHovered) {
                    // The remember keyed on onFeedback and messageId keeps the click lambda stable
                    // until either key changes.
                    VxbeTextButton(
                        onClick = remember(onFeedback, messageId) {
                            { onFeedback(messageId, MessageFeedbackVerdict.Positive) }
                        },
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    ) {
                        Text("Good")
                    }
                    VxbeTextButton(
                        onClick = remember(onFeedback, messageId) {
                            { onFeedback(messageId, MessageFeedbackVerdict.Negative) }
                        },
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    ) {
                        Text("Needs work")
                    }
                }
            }
            // Copy stays composed at all times and gets the hover flag, so it can fade out and
            // keep its confirmation after the pointer leaves.
            DesktopMessageCopyAction(text = entry.text, visible = messageHovered)
        }
    }
}

@Composable
private fun DesktopBuddyMessageFollowUps(
    entry: ChatEntry.FromBuddy,
    callbacks: DesktopBuddyMessageCallbacks,
) {
    // The progress ticker shows only when the entry carries one, and saved files only when the
    // list is non-empty.
    entry.ticker?.let { ticker ->
        DesktopBuddyProgress(ticker = ticker)
    }
    if (entry.savedFiles.isNotEmpty()) {
        DesktopSavedFiles(savedFiles = entry.savedFiles, onPreviewSavedItem = callbacks.onPreviewSavedItem)
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun DesktopMessageCopyAction(
    text: String,
    visible: Boolean,
    modifier: Modifier = Modifier,
) {
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // Keyed on text, so a message whose text changes starts un-copied.
    var copied by remember(text) { mutableStateOf(false) }

    // Runs again each time copied changes. On true it waits 1,600 ms and sets false, which
    // relaunches the effect with false and does nothing. A second click while copied is already
    // true does not change the key, so the timer is not restarted.
    LaunchedEffect(copied) {
        if (copied) {
            delay(DESKTOP_MESSAGE_COPIED_CONFIRMATION_MILLIS)
            copied = false
        }
    }

    // Read once and remembered, so a change in the setting is not seen while this action stays in
    // composition.
    val animationsEnabled = remember { desktopAnimationsEnabled() }
    // The button is opaque while hovered or while the confirmation is showing. It animates with a
    // 160 ms tween, or jumps with snap when animations are off.
    val actionAlpha by animateFloatAsState(
        targetValue = if (visible || copied) 1f else 0f,
        animationSpec = if (animationsEnabled) tween(160) else snap(),
        label = "Message copy affordance",
    )

    // enabled follows the same condition as the alpha target, so a hidden button cannot be
    // clicked. During the fade-out it is already disabled while still partly visible.
    IconButton(
        onClick = {
            scope.launch {
                // The text is wrapped in an AWT StringSelection for the desktop clipboard. copied
                // is set only after setClipEntry returns, so a throwing call leaves the icon
                // unchanged.
                clipboard.setClipEntry(ClipEntry(StringSelection(text)))
                copied = true
            }
        },
        modifier = modifier.alpha(actionAlpha).size(28.dp),
        enabled = visible || copied,
    ) {
        DesktopMessageCopyIcon(copied)
    }
}

@Composable
private fun DesktopMessageCopyIcon(copied: Boolean) {
    // The icon, its description and its tint all switch on copied: a secondary-coloured check for
    // the confirmation, and the copy icon otherwise.
    Icon(
        imageVector = if (copied) Icons.Rounded.Check else Icons.Rounded.ContentCopy,
        contentDescription = if (copied) "Copied" else "Copy message",
        modifier = Modifier.size(15.dp),
        tint = if (copied) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Returns null for a resolved notice or when any of label, id or kind is missing. Each elvis
 * return leaves the whole function, not just the argument.
 */
private fun ChatEntry.SystemNotice.desktopAction(): DesktopSystemNoticeAction? {
    if (resolved) {
        return null
    }
    return DesktopSystemNoticeAction(
        label = actionLabel ?: return null,
        actionId = actionId ?: return null,
        kind = actionKind ?: return null,
    )
}

@Composable
fun DesktopSystemNotice(
    entry: ChatEntry.SystemNotice,
    onAction: (String, SystemNoticeActionKind) -> Unit,
) {
    // Computed on every recomposition from the entry's current fields, so resolving a notice drops
    // its button.
    val action = entry.desktopAction()
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = VxbeDesktopShapes.compactControl,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.48f),
    ) {
        Row(
            modifier =
                Modifier.fillMaxWidth().padding(
                    horizontal = VxbeDesktopSpacing.contentInset,
                    vertical = VxbeDesktopSpacing.tight,
                ),
            horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Unresolved notices also point the user at /feedback.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = entry.text,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The hint shows only for unresolved notices, just as the action does.
                if (!entry.resolved) {
                    Text(
                        text = "Something broke? Type /feedback to send it straight to the founder.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The button appears only when desktopAction produced a complete action. Its remember
            // is keyed on onAction and action, so a new action value makes a new lambda.
            if (action != null) {
                VxbeTextButton(
                    onClick = remember(onAction, action) {
                        { onAction(action.actionId, action.kind) }
                    },
                ) {
                    Text(action.label)
                }
            }
        }
    }
}
