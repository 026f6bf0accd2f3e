/*
 * Declares suspending commands that act on one account skill named by its slug; each returns a
 * SkillManageOutputDto and takes an optional idempotency key that defaults to null.
 */
package space.pritezo.app.api

interface AccountSkillLifecycleApi {
    /**
     * Update, disable, enable and remove all take the same SkillVersionCommandRequestDto.
     */
    suspend fun updateAccountSkill(
        skillSlug: String,
        request: SkillVersionCommandRequestDto,
        idempotencyKey: String? = null,
    ): SkillManageOutputDto

    suspend fun disableAccountSkill(
        skillSlug: String,
        request: SkillVersionCommandRequestDto,
        idempotencyKey: String? = null,
    ): SkillManageOutputDto

    suspend fun enableAccountSkill(
        skillSlug: String,
        request: SkillVersionCommandRequestDto,
        idempotencyKey: String? = null,
    ): SkillManageOutputDto

    suspend fun removeAccountSkill(
        skillSlug: String,
        request: SkillVersionCommandRequestDto,
        idempotencyKey: String? = null,
    ): SkillManageOutputDto

    /**
     * Edit, undo and forget each take a request type of their own.
     */
    suspend fun editAccountSkill(
        skillSlug: String,
        request: SkillEditRequestDto,
        idempotencyKey: String? = null,
    ): SkillManageOutputDto

    suspend fun undoAccountSkill(
        skillSlug: String,
        request: SkillUndoRequestDto,
        idempotencyKey: String? = null,
    ): SkillManageOutputDto

    suspend fun forgetAccountSkill(
        skillSlug: String,
        request: SkillForgetRequestDto,
        idempotencyKey: String? = null,
    ): SkillManageOutputDto
}
