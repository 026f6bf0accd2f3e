package space.pritezo.app.ui.model

/**
 * The verdict a user applies to a single assistant reply.
 */
enum class MessageFeedbackVerdict {
    Positive,
    Negative,
    Freeform,
    ;

    /**
     * Wire strings are spelled out, so renaming a constant never changes what is sent.
     */
    val wireValue: String
        get() =
            when (this) {
                Positive -> "positive"
                Negative -> "negative"
                Freeform -> "freeform"
            }
}
