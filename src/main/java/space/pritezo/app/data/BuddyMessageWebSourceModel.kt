/*
 * Pairs a web source URL with a title that may be null.
 */
package space.pritezo.app.data

data class BuddyMessageWebSourceModel(
    val url: String,
    val title: String?,
)
