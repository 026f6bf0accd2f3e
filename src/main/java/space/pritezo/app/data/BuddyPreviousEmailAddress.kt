/*
 * Pairs a previous email address with its acceptsMailUntil value, kept as a string.
 */
package space.pritezo.app.data

data class BuddyPreviousEmailAddress(
    val address: String,
    val acceptsMailUntil: String,
)
