/*
 * Models a pending interaction as a closed set of eight data-class variants. All variants share an
 * id, a prompt and a creation time, and each adds only its own payload. Because the interface is
 * sealed, a when expression over it must cover every variant or have an else branch.
 */
package space.pritezo.app.data

sealed interface PendingInteractionModel {
    val interactionId: String
    val prompt: String
    /**
     * createdAt is kept as a String, and nothing here parses it or orders variants by it.
     */
    val createdAt: String

    /**
     * options and allowsFreeText are independent fields, and nothing here requires options to be
     * non-empty.
     */
    data class Question(
        override val interactionId: String,
        override val prompt: String,
        override val createdAt: String,
        val options: List<CheckInOptionModel>,
        val allowsFreeText: Boolean
    ) : PendingInteractionModel

    data class ExactInput(
        override val interactionId: String,
        override val prompt: String,
        override val createdAt: String,
        val fields: List<CheckInExactValueInputModel>
    ) : PendingInteractionModel

    data class Connection(
        override val interactionId: String,
        override val prompt: String,
        override val createdAt: String,
        val providerKey: String,
        val providerLabel: String,
        val status: PendingConnectionStatus
    ) : PendingInteractionModel

    data class McpSignIn(
        override val interactionId: String,
        override val prompt: String,
        override val createdAt: String,
        val displayName: String,
        val origin: String
    ) : PendingInteractionModel

    data class LiveHandoff(
        override val interactionId: String,
        override val prompt: String,
        override val createdAt: String,
        val handoffId: String
    ) : PendingInteractionModel

    data class HumanStep(
        override val interactionId: String,
        override val prompt: String,
        override val createdAt: String
    ) : PendingInteractionModel

    data class Confirmation(
        override val interactionId: String,
        override val prompt: String,
        override val createdAt: String,
        val operationSummary: String
    ) : PendingInteractionModel

    /**
     * ordinal is a plain Int with no range check here.
     */
    data class SecretShareRelease(
        override val interactionId: String,
        override val prompt: String,
        override val createdAt: String,
        val refId: String,
        val messageId: String,
        val ordinal: Int
    ) : PendingInteractionModel
}
