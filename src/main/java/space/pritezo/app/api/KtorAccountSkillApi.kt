/*
 * Implements four account-skill API interfaces by passing each call, with its arguments unchanged,
 * to one of three delegates. Catalog search and import go to the catalog delegate, listing and
 * single lookup go to the read delegate, and the seven per-slug commands go to the lifecycle
 * delegate. The class keeps no state beyond these delegates and needs no call order.
 */
package space.pritezo.app.api

/**
 * The executor is not stored here; it is only handed to the delegates, so all three send requests
 * through the same executor instance.
 */
class KtorAccountSkillApi(executor: KtorRequestExecutor) :
    AccountSkillApi,
    AccountSkillCatalogApi,
    AccountSkillReadApi,
    AccountSkillLifecycleApi {
    private val catalogApi = KtorAccountSkillCatalogApi(executor)
    private val readApi = KtorAccountSkillReadApi(executor)
    private val lifecycleApi = KtorAccountSkillLifecycleApi(executor)

    /**
     * A null query is passed on as null, not replaced with a default.
     */
    override suspend fun searchAccountSkillCatalog(query: String?): SkillCatalogSearchOutputDto =
        catalogApi.searchAccountSkillCatalog(query)

    /**
     * The idempotency key may be null and reaches the catalog delegate as given.
     */
    override suspend fun importAccountSkill(
        request: SkillImportRequestDto,
        idempotencyKey: String?,
    ): SkillImportOutputDto = catalogApi.importAccountSkill(request, idempotencyKey)

    /**
     * Null query, category or limit are forwarded as null.
     */
    override suspend fun listAccountSkills(
        query: String?,
        category: String?,
        limit: Int?,
    ): SkillListOutputDto = readApi.listAccountSkills(query, category, limit)

    override suspend fun getAccountSkill(skillSlug: String): SkillViewOutputDto =
        readApi.getAccountSkill(skillSlug)

    /**
     * Update, disable, enable and remove take the same version-command request type.
     */
    override suspend fun updateAccountSkill(
        skillSlug: String,
        request: SkillVersionCommandRequestDto,
        idempotencyKey: String?,
    ): SkillManageOutputDto = lifecycleApi.updateAccountSkill(skillSlug, request, idempotencyKey)

    override suspend fun disableAccountSkill(
        skillSlug: String,
        request: SkillVersionCommandRequestDto,
        idempotencyKey: String?,
    ): SkillManageOutputDto = lifecycleApi.disableAccountSkill(skillSlug, request, idempotencyKey)

    override suspend fun enableAccountSkill(
        skillSlug: String,
        request: SkillVersionCommandRequestDto,
        idempotencyKey: String?,
    ): SkillManageOutputDto = lifecycleApi.enableAccountSkill(skillSlug, request, idempotencyKey)

    override suspend fun removeAccountSkill(
        skillSlug: String,
        request: SkillVersionCommandRequestDto,
        idempotencyKey: String?,
    ): SkillManageOutputDto = lifecycleApi.removeAccountSkill(skillSlug, request, idempotencyKey)

    /**
     * Edit, undo and forget each take their own request type.
     */
    override suspend fun editAccountSkill(
        skillSlug: String,
        request: SkillEditRequestDto,
        idempotencyKey: String?,
    ): SkillManageOutputDto = lifecycleApi.editAccountSkill(skillSlug, request, idempotencyKey)

    override suspend fun undoAccountSkill(
        skillSlug: String,
        request: SkillUndoRequestDto,
        idempotencyKey: String?,
    ): SkillManageOutputDto = lifecycleApi.undoAccountSkill(skillSlug, request, idempotencyKey)

    override suspend fun forgetAccountSkill(
        skillSlug: String,
        request: SkillForgetRequestDto,
        idempotencyKey: String?,
    ): SkillManageOutputDto = lifecycleApi.forgetAccountSkill(skillSlug, request, idempotencyKey)
}
