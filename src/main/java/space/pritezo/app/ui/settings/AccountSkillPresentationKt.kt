/*
 * Derives display facts for runtime skills from their DTO fields: provenance from sourceKind,
 * retired status, and the ordered list of actions to offer. Both the index-item DTO and the full
 * DTO share the same provenance and retirement rules.
 */
@file:JvmName("AccountSkillPresentationKt")

package space.pritezo.app.ui.settings

import space.pritezo.app.api.RuntimeSkillDto
import space.pritezo.app.api.RuntimeSkillIndexItemDto

internal fun RuntimeSkillIndexItemDto.accountSkillProvenance(): AccountSkillProvenance =
    sourceKind.toAccountSkillProvenance()

internal fun RuntimeSkillDto.accountSkillProvenance(): AccountSkillProvenance =
    sourceKind.toAccountSkillProvenance()

/**
 * Both conditions are needed: a disabled skill without retiredAt is not retired.
 */
internal fun RuntimeSkillIndexItemDto.isRetired(): Boolean =
    !enabled && retiredAt != null

internal fun RuntimeSkillDto.isRetired(): Boolean =
    !enabled && retiredAt != null

/**
 * The order is fixed. For example, an enabled Added skill with an undoTargetVersion gives [Update,
 * Disable, Edit, Undo, Remove], while a disabled BuiltIn skill gives [Enable, Edit].
 */
internal fun RuntimeSkillDto.productActions(): List<AccountSkillProductAction> =
    buildList {
        val provenance = accountSkillProvenance()
        if (provenance == AccountSkillProvenance.Added) add(AccountSkillProductAction.Update)
        add(if (enabled) AccountSkillProductAction.Disable else AccountSkillProductAction.Enable)
        add(AccountSkillProductAction.Edit)
        if (undoTargetVersion != null) add(AccountSkillProductAction.Undo)
        when (provenance) {
            AccountSkillProvenance.Added -> add(AccountSkillProductAction.Remove)
            AccountSkillProvenance.Learned -> add(AccountSkillProductAction.Forget)
            AccountSkillProvenance.BuiltIn -> Unit
        }
    }

/**
 * An unknown sourceKind throws IllegalStateException, so the provenance and productActions calls
 * fail instead of falling back to a default.
 */
private fun String.toAccountSkillProvenance(): AccountSkillProvenance =
    when (this) {
        "built_in" -> AccountSkillProvenance.BuiltIn
        "external" -> AccountSkillProvenance.Added
        "learned" -> AccountSkillProvenance.Learned
        else -> error("unsupported_account_skill_source_kind")
    }
