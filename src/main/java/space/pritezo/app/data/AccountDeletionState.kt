/*
 * Snapshot of one deletion attempt; deleting is allowed only while no attempt is running or
 * finished.
 */
package space.pritezo.app.data

data class AccountDeletionState(
    val deleting: Boolean = false,
    val completed: Boolean = false,
    val message: String? = null,
) {
    val canDelete: Boolean get() = !deleting && !completed
}
