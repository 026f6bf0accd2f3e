/*
 * Declares storage for a list of recommended skill catalog candidates, plus two constants for the
 * public catalog's id and host.
 */
package space.pritezo.app.data

import space.pritezo.app.api.SkillCatalogCandidateDto

interface AccountSkillCatalogCache {
    /**
     * The nullable return type lets an implementation report an absent entry separately from an
     * empty list.
     */
    fun readRecommended(): List<SkillCatalogCandidateDto>?

    fun writeRecommended(skills: List<SkillCatalogCandidateDto>)
}

internal const val PUBLIC_ACCOUNT_SKILL_CATALOG_ID =
    "skills.sh"

internal const val PUBLIC_ACCOUNT_SKILL_CATALOG_HOST =
    "skills.sh"
