/*
 * Declares the suspending lifecycle operations on an account skill. Each one names the skill by
 * slug and passes the version the caller expects it to be at.
 */
package space.pritezo.app.data

interface TaskAccountSkillLifecycleCapability {
    suspend fun updateAccountSkill(skillSlug: String, expectedVersion: Int)

    suspend fun disableAccountSkill(skillSlug: String, expectedVersion: Int)

    suspend fun enableAccountSkill(skillSlug: String, expectedVersion: Int)

    suspend fun removeAccountSkill(skillSlug: String, expectedVersion: Int)

    suspend fun editAccountSkill(skillSlug: String, expectedVersion: Int, content: String, rationale: String)

    /**
     * Undo carries two versions: the expected current one and the target version to return to.
     */
    suspend fun undoAccountSkill(skillSlug: String, expectedVersion: Int, targetVersion: Int, rationale: String)

    suspend fun forgetAccountSkill(skillSlug: String, expectedVersion: Int, rationale: String)
}
