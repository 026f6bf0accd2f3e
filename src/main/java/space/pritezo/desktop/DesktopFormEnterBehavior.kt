/*
 * Four plain constants naming the choices for a form's enter behavior.
 */
package space.pritezo.desktop

internal enum class DesktopFormEnterBehavior {
    None,
    MoveNext,
    Submit,
    SubmitWithPrimaryModifier,
}
