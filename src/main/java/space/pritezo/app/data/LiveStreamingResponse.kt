/*
 * Immutable state of one streaming response, keyed by request id. The defaults describe a visible,
 * empty response that is neither writing nor completed.
 */
package space.pritezo.app.data

data class LiveStreamingResponse(
    val requestId: String,
    val messageId: String? = null,
    val text: String = "",
    val visible: Boolean = true,
    val writing: Boolean = false,
    val completed: Boolean = false,
    val heldStepText: String = "",
    val stepCalledTool: Boolean = false,
    val pendingPersonMessages: Map<String, String> = emptyMap(),
)
