package space.pritezo.desktop

import space.pritezo.app.data.LiveHandoffViewState
import space.pritezo.app.data.ModelWorkingTodoSnapshotModel

/**
 * Data class equality compares all five fields, so any field change yields an unequal model.
 */
internal data class DesktopConversationModel(
    val listContent: DesktopConversationListContent,
    val room: DesktopConversationRoomState,
    val composer: DesktopConversationComposerState,
    val liveHandoff: LiveHandoffViewState,
    val workingTodo: ModelWorkingTodoSnapshotModel?
)
