package space.pritezo.app.data

import space.pritezo.app.api.SkillCatalogCandidateDto

/** Cache that stores nothing: reads return null and writes are ignored. */
object NoopAccountSkillCatalogCache : AccountSkillCatalogCache {
    /**
     * Always null, so every read is a cache miss.
     */
    override fun readRecommended(): List<SkillCatalogCandidateDto>? = null

    override fun writeRecommended(skills: List<SkillCatalogCandidateDto>) = Unit
}
