/*
 * Suspend calls for skill catalog search and import; each default body throws
 * UnsupportedOperationException, so implementers override only what they support.
 */
package space.pritezo.app.api

public interface AccountSkillCatalogApi {
    public suspend fun searchAccountSkillCatalog(query: String? = null): SkillCatalogSearchOutputDto =
        throw UnsupportedOperationException("skill_catalog_search_not_supported")

    /**
     * The idempotency key may be omitted, defaulting to null.
     */
    public suspend fun importAccountSkill(
        request: SkillImportRequestDto,
        idempotencyKey: String? = null,
    ): SkillImportOutputDto =
        throw UnsupportedOperationException("skill_import_not_supported")
}
