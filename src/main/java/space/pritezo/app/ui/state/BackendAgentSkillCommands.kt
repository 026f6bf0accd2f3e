/*
 * Sends each account skill command from the UI state layer to `repository`, which this class does
 * not declare. Every method except `dismissAccountSkillReview` starts the repository call in a
 * coroutine on `scope` and returns before that call finishes, so callers must observe outcomes
 * elsewhere. Arguments pass through unchanged.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.launch

/**
 * Abstract. `dependencies` is only handed up to the superclass.
 */
internal abstract class BackendAgentSkillCommands(
    dependencies: BackendAgentExperienceDependencies,
) : BackendAgentConnectedAppCommands(dependencies), AgentSkillCommands {
    override fun refreshAccountSkills() {
        scope.launch { repository.refreshAccountSkills() }
    }

    override fun searchAccountSkillCatalog(query: String) {
        scope.launch { repository.searchAccountSkillCatalog(query) }
    }

    /**
     * `approvedContentHash` may be null and is forwarded as is, with no check at this layer.
     */
    override fun importAccountSkill(source: String, approvedContentHash: String?) {
        scope.launch { repository.importAccountSkill(source, approvedContentHash) }
    }

    /**
     * This is the only command run directly on the caller's thread, so the repository call
     * completes before this returns.
     */
    override fun dismissAccountSkillReview() {
        repository.dismissAccountSkillReview()
    }

    override fun loadAccountSkill(skillSlug: String) {
        scope.launch { repository.loadAccountSkill(skillSlug) }
    }

    /**
     * Each version-taking command forwards `expectedVersion` untouched, and each call gets its own
     * coroutine, so nothing here orders two quick calls.
     */
    override fun updateAccountSkill(skillSlug: String, expectedVersion: Int) {
        scope.launch { repository.updateAccountSkill(skillSlug, expectedVersion) }
    }

    override fun disableAccountSkill(skillSlug: String, expectedVersion: Int) {
        scope.launch { repository.disableAccountSkill(skillSlug, expectedVersion) }
    }

    override fun enableAccountSkill(skillSlug: String, expectedVersion: Int) {
        scope.launch { repository.enableAccountSkill(skillSlug, expectedVersion) }
    }

    override fun removeAccountSkill(skillSlug: String, expectedVersion: Int) {
        scope.launch { repository.removeAccountSkill(skillSlug, expectedVersion) }
    }

    override fun editAccountSkill(skillSlug: String, expectedVersion: Int, content: String, rationale: String) {
        scope.launch { repository.editAccountSkill(skillSlug, expectedVersion, content, rationale) }
    }

    /**
     * `targetVersion`, `expectedVersion` and `rationale` are separate values, and all three reach
     * the repository unchanged.
     */
    override fun undoAccountSkill(skillSlug: String, expectedVersion: Int, targetVersion: Int, rationale: String) {
        scope.launch { repository.undoAccountSkill(skillSlug, expectedVersion, targetVersion, rationale) }
    }

    override fun forgetAccountSkill(skillSlug: String, expectedVersion: Int, rationale: String) {
        scope.launch { repository.forgetAccountSkill(skillSlug, expectedVersion, rationale) }
    }
}
