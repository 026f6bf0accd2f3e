package space.pritezo.app.api

import kotlinx.serialization.Serializable
import space.pritezo.app.api.dto.LiveHandoffProjectionDto

/**
 * Only session is required when decoding; any other missing key falls back to its default.
 */
@Serializable
data class GetSessionResponseDto(
  val session: AgentSessionDto,
  val currentActions: List<RunningActionDto> = emptyList(),
  val receipts: List<ResultReceiptDto> = emptyList(),
  val pendingInteractions: PendingInteractionSnapshotDto = PendingInteractionSnapshotDto(),
  val workingTodo: ModelWorkingTodoSnapshotDto? = null,
  val liveHandoff: LiveHandoffProjectionDto? = null,
  val revision: Long = 0,
  val messages: ListSessionMessagesResponseDto = ListSessionMessagesResponseDto(),
  val activity: ListSessionActivityResponseDto = ListSessionActivityResponseDto(),
)
