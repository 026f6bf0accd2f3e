/*
 * Bundles the buddy core screen state with the callbacks for refreshing, saving, renaming and
 * claiming an email address.
 */
package space.pritezo.desktop

import space.pritezo.app.data.BuddyCoreScreenState
import space.pritezo.app.data.HumanCoreDraft

internal data class DesktopBuddyCoreSection(
    val state: BuddyCoreScreenState,
    val onRefresh: () -> Unit,
    val onSaveHumanCore: (HumanCoreDraft) -> Unit,
    val onRenameBuddy: (String) -> Unit,
    val onClaimBuddyEmailAddress: (String) -> Unit,
)
