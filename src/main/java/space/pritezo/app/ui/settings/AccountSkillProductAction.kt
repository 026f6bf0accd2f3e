/*
 * Actions that productActions can offer for a skill; it decides which appear and in what order.
 */
package space.pritezo.app.ui.settings

enum class AccountSkillProductAction {
    Update,
    Disable,
    Enable,
    Remove,
    Edit,
    Undo,
    Forget,
}
