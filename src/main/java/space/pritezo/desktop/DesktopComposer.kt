/*
 * Renders the desktop conversation composer by passing its state and actions to a renderer. Two
 * plain checks decide from the draft text when the placeholder and the steering hint appear.
 */
package space.pritezo.desktop

import androidx.compose.runtime.Composable

private const val COMPOSER_ENTER_DURATION_MILLIS = 180

private const val COMPOSER_ENTER_DELAY_MILLIS = 45

private const val COMPOSER_SLIDE_ENTER_DURATION_MILLIS = 210

private const val COMPOSER_EXIT_FADE_DURATION_MILLIS = 130

private const val COMPOSER_STATUS_EXIT_FADE_DURATION_MILLIS = 120

private const val COMPOSER_EXIT_DURATION_MILLIS = 150

private const val COMPOSER_ACTION_ENTER_DURATION_MILLIS = 220

private const val COMPOSER_ACTION_EXIT_DURATION_MILLIS = 160

private const val COMPOSER_SLIDE_DIVISOR = 3

private const val COMPOSER_ATTACHMENT_EXIT_SLIDE_DIVISOR = 4

private const val COMPOSER_ENTER_INITIAL_SCALE = 0.985f

private const val COMPOSER_EXIT_TARGET_SCALE = 0.992f

@Composable
internal fun DesktopConversationComposer(
    state: DesktopComposerState,
    actions: DesktopComposerActions,
) {
    // A new renderer wraps the given state and actions each time this composable runs, and
    // content() draws the composer from them.
    DesktopConversationComposerRenderer(
        state = state,
        actions = actions,
    ).content()
}

/**
 * Uses isEmpty, not isBlank, so a draft of "  " hides the placeholder even when the field is
 * unfocused. The steering hint below treats whitespace-only text as empty.
 */
fun desktopComposerPlaceholderVisible(
    text: String,
    focused: Boolean,
): Boolean = text.isEmpty() && !focused

/**
 * Shows the steering hint while the text is not empty, the current reply can be stopped and no
 * attachment is waiting to be sent.
 */
fun desktopComposerSteerHintVisible(
    text: String,
    canStopResponse: Boolean,
    hasPendingAttachment: Boolean,
): Boolean = text.isNotBlank() && canStopResponse && !hasPendingAttachment
