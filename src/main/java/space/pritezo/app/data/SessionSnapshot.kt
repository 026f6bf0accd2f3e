package space.pritezo.app.data

/**
 * Only session, messages, activity and currentActions are required; the rest default to empty,
 * null or revision 0.
 */
data class SessionSnapshot(
    val session: AgentSessionModel,
    val messages: List<BuddyMessageModel>,
    val activity: List<ActivityItemModel>,
    val currentActions: List<RunningActionModel>,
    val receipts: List<ResultReceiptModel> = emptyList(),
    val pendingInteractions: PendingInteractionSnapshotModel = PendingInteractionSnapshotModel(),
    val workingTodo: ModelWorkingTodoSnapshotModel? = null,
    val liveHandoff: LiveHandoffProjectionModel? = null,
    val revision: Long = 0L
)
