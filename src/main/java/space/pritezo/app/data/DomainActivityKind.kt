/*
 * Names five kinds of domain activity, one of them Unknown.
 */
package space.pritezo.app.data

enum class DomainActivityKind {
    SkillSaved,
    SkillUpdated,
    Memory,
    System,
    Unknown,
}
