package space.pritezo.app.api

import kotlinx.serialization.Serializable

/** Snapshot of a model's working todo list. */
@Serializable
data class ModelWorkingTodoSnapshotDto(
    val todos: List<ModelWorkingTodoItemDto> = emptyList()
)
