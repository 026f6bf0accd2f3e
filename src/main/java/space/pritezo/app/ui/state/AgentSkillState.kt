/*
 * Exposes account-skill data as three StateFlows: the skill list wrapped in a ScreenState, the
 * catalog state and a pending review.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.flow.StateFlow
import space.pritezo.app.data.AccountSkillCatalogState
import space.pritezo.app.data.AccountSkillPendingReview
import space.pritezo.app.data.AccountSkillsContent
import space.pritezo.app.data.ScreenState

interface AgentSkillState {
    val accountSkills: StateFlow<ScreenState<AccountSkillsContent>>
    val accountSkillCatalog: StateFlow<AccountSkillCatalogState>
    /**
     * Nullable, so null stands for no pending review.
     */
    val accountSkillPendingReview: StateFlow<AccountSkillPendingReview?>
}
