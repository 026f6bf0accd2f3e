/*
 * Declares suspending lookups: a skill list whose query, category and limit default to null, and
 * one skill by slug.
 */
package space.pritezo.app.api

interface AccountSkillReadApi {
    suspend fun listAccountSkills(
        query: String? = null,
        category: String? = null,
        limit: Int? = null,
    ): SkillListOutputDto

    suspend fun getAccountSkill(skillSlug: String): SkillViewOutputDto
}
