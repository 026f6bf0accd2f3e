/*
 * Bundles what a desktop skills view works with into one immutable value: the skills screen state,
 * the catalog state, an optional pending review, and the callbacks for refresh, catalog search,
 * import and the per-skill actions.
 */
package space.pritezo.desktop

import space.pritezo.app.data.AccountSkillCatalogState
import space.pritezo.app.data.AccountSkillPendingReview
import space.pritezo.app.data.AccountSkillsContent
import space.pritezo.app.data.ScreenState

/**
 * As a data class, equals, hashCode and copy cover all sixteen properties, callbacks included, so
 * two sections with distinct callback instances can compare unequal even when all the state
 * matches.
 */
internal data class DesktopSkillsSection(
    val state: ScreenState<AccountSkillsContent>,
    val catalogState: AccountSkillCatalogState,
    val pendingReview: AccountSkillPendingReview?,
    val onRefresh: () -> Unit,
    val onSearchCatalog: (String) -> Unit,
    val onViewSource: (String) -> Unit,
    val onImport: (String, String?) -> Unit,
    val onDismissReview: () -> Unit,
    val onLoad: (String) -> Unit,
    val onUpdate: (String, Int) -> Unit,
    val onDisable: (String, Int) -> Unit,
    val onEnable: (String, Int) -> Unit,
    val onRemove: (String, Int) -> Unit,
    val onEdit: (String, Int, String, String) -> Unit,
    val onUndo: (String, Int, Int, String) -> Unit,
    val onForget: (String, Int, String) -> Unit,
)
