/*
 * Moves focus to whatever the given FocusRequester is attached to.
 */
package space.pritezo.desktop

import androidx.compose.ui.focus.FocusRequester

internal fun requestComposerFocus(focusRequester: FocusRequester) {
    focusRequester.requestFocus()
}
