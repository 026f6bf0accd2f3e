/*
 * Holds message text together with a tool call id.
 */
package space.pritezo.app.data

data class PersonMessageDraft(
    val toolCallId: String,
    val message: String
)
