/*
 * Holds a to-do tally: completed and total counts plus a progress value.
 */
package space.pritezo.desktop

internal data class DesktopWorkingTodoSummary(
    val completed: Int,
    val total: Int,
    val progress: Float,
)
