/*
 * One ticker entry: text, time label, active flag, optional id and a success result that may be
 * null.
 */
package space.pritezo.app.ui.model

data class BuddyTickerEvent(
    val text: String,
    val timeLabel: String,
    val active: Boolean = false,
    val id: String? = null,
    val succeeded: Boolean? = null,
)
