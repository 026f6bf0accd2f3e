/*
 * Source category of a skill, mapped from the sourceKind values built_in, external, and learned.
 */
package space.pritezo.app.ui.settings

enum class AccountSkillProvenance {
    BuiltIn,
    Added,
    Learned,
}
