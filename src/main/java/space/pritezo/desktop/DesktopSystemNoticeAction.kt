/*
 * Value holding one notice action's label, identifier and kind.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.model.SystemNoticeActionKind

internal data class DesktopSystemNoticeAction(
    val label: String,
    val actionId: String,
    val kind: SystemNoticeActionKind
)
