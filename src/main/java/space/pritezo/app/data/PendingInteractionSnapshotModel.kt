package space.pritezo.app.data

/** The pending interactions with the primary id, open count and attention version. */
data class PendingInteractionSnapshotModel(
    val items: List<PendingInteractionModel> = emptyList(),
    val primaryInteractionId: String? = null,
    val openCount: Int = 0,
    val attentionVersion: Long = 0,
) {
    /** The primary interaction if it needs the person, else the first one that does. */
    val primary: PendingInteractionModel?
        get() =
            items.firstOrNull { it.interactionId == primaryInteractionId && it.needsPerson() }
                ?: items.firstOrNull { it.needsPerson() }
}
