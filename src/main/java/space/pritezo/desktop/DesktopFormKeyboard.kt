/*
 * Turns key presses on a desktop form into focus moves, submit, steer or dismiss actions.
 * desktopFormKeyAction maps one key event to an action without side effects. The desktopFormKeys
 * modifier runs every previewed event through that mapping, deriving canDismiss and
 * primaryModifierSteers from whether onDismiss and onSteer are non-null, and then carries out the
 * result. Every action except None consumes the event.
 */
package space.pritezo.desktop

import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Maps a key event to the form action it triggers; only key-down events act.
 */
internal fun desktopFormKeyAction(
    key: Key,
    type: KeyEventType,
    shiftPressed: Boolean = false,
    controlPressed: Boolean = false,
    metaPressed: Boolean = false,
    enterBehavior: DesktopFormEnterBehavior = DesktopFormEnterBehavior.None,
    canDismiss: Boolean = false,
    primaryModifierSteers: Boolean = false,
): DesktopFormKeyAction =
    when (type) {
        // Key-up and other event types fall through to None, so a single press acts only once.
        KeyEventType.KeyDown -> {
            when {
                // Shift+Tab must be tested before plain Tab, because the plain Tab branch ignores
                // modifiers.
                key == Key.Tab && shiftPressed -> DesktopFormKeyAction.MovePrevious
                key == Key.Tab -> DesktopFormKeyAction.MoveNext
                key == Key.Escape && canDismiss -> DesktopFormKeyAction.Dismiss
                // Shift+Enter always yields None, so the event reaches the focused component
                // untouched.
                key == Key.Enter && !shiftPressed -> {
                    when (enterBehavior) {
                        DesktopFormEnterBehavior.None -> DesktopFormKeyAction.None
                        DesktopFormEnterBehavior.MoveNext -> DesktopFormKeyAction.MoveNext
                        // Ctrl+Enter becomes Steer only when primaryModifierSteers is true; when
                        // it is false, Ctrl+Enter submits just like plain Enter.
                        DesktopFormEnterBehavior.Submit ->
                            if (primaryModifierSteers && (controlPressed || metaPressed)) DesktopFormKeyAction.Steer
                            else DesktopFormKeyAction.Submit
                        // Plain Enter yields None here, so only Ctrl+Enter or Meta+Enter submits.
                        DesktopFormEnterBehavior.SubmitWithPrimaryModifier ->
                            if (controlPressed || metaPressed) DesktopFormKeyAction.Submit else DesktopFormKeyAction.None
                    }
                }
                else -> DesktopFormKeyAction.None
            }
        }
        else -> DesktopFormKeyAction.None
    }

internal fun Modifier.desktopFormKeys(
    enterBehavior: DesktopFormEnterBehavior = DesktopFormEnterBehavior.None,
    submitEnabled: Boolean = true,
    onSubmit: (() -> Unit)? = null,
    onSteer: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
): Modifier = composed {
    val focusManager = LocalFocusManager.current
    // The preview handler sees each key event before the focused child does. The lambda is
    // remembered with every input as a key, so it is rebuilt whenever a callback or flag changes.
    onPreviewKeyEvent(
        remember(enterBehavior, onDismiss, onSteer, focusManager, submitEnabled, onSubmit) {
            { event: KeyEvent ->
                when (desktopFormKeyAction(
                    key = event.key,
                    type = event.type,
                    shiftPressed = event.isShiftPressed,
                    controlPressed = event.isCtrlPressed,
                    metaPressed = event.isMetaPressed,
                    enterBehavior = enterBehavior,
                    canDismiss = onDismiss != null,
                    primaryModifierSteers = onSteer != null,
                )) {
                    DesktopFormKeyAction.None -> false
                    DesktopFormKeyAction.MoveNext -> true.also { focusManager.moveFocus(FocusDirection.Next) }
                    DesktopFormKeyAction.MovePrevious -> true.also { focusManager.moveFocus(FocusDirection.Previous) }
                    // Even when submitEnabled is false or onSubmit is null, the event is still
                    // consumed.
                    DesktopFormKeyAction.Submit ->
                        true.also { if (submitEnabled) onSubmit?.invoke() }
                    DesktopFormKeyAction.Steer -> true.also {
                        // Steering obeys the same submitEnabled gate as Submit.
                        if (submitEnabled) onSteer?.invoke()
                    }
                    // Dismiss only arises when onDismiss is non-null, because canDismiss is
                    // derived from it.
                    DesktopFormKeyAction.Dismiss -> true.also { onDismiss?.invoke() }
                }
            }
        },
    )
}
