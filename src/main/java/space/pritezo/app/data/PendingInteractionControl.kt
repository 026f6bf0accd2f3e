package space.pritezo.app.data

/** The kinds of control a pending interaction can offer. */
enum class PendingInteractionControl {
    Choice,
    FreeText,
    ExactValue,
    Connect,
    SignIn,
    Done,
    Cancel,
    Confirm,
    Decline,
}
