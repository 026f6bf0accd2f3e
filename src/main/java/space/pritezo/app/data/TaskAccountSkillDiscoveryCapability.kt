/*
 * Declares account skill operations: filtered refresh, catalog search, loading by slug, importing
 * with an optional approved content hash, and dismissing review.
 */
package space.pritezo.app.data

interface TaskAccountSkillDiscoveryCapability {
    suspend fun refreshAccountSkills(
        query: String? = null,
        category: String? = null,
        limit: Int? = null,
    )
    suspend fun searchAccountSkillCatalog(query: String? = null)
    suspend fun loadAccountSkill(skillSlug: String)
    suspend fun importAccountSkill(source: String, approvedContentHash: String? = null)
    fun dismissAccountSkillReview()
}
