/*
 * Holds one handoff's server projection as plain strings and derives whether it can open from its
 * status, and whether it accepts user input from both its mode and status.
 */
package space.pritezo.app.data

data class LiveHandoffProjectionModel(
    val handoffId: String,
    val surface: String,
    val reason: String,
    val mode: String,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
    val checkInId: String?,
) {
    val canOpen: Boolean
        get() = status in openLiveHandoffStatuses

    val allowsUserInteraction: Boolean
        get() = mode == "take_over" && status in interactiveLiveHandoffStatuses
}
