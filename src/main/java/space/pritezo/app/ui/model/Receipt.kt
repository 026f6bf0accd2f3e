package space.pritezo.app.ui.model

/** A receipt for a finished Buddy action and what it saved. */
data class Receipt(
    val id: String,
    val actionId: String,
    val finishedLabel: String,
    val headline: String,
    val whatWasSaved: List<SavedItem> = emptyList(),
    val sourceTurnId: String? = null,
    val completedAt: String? = null,
)
