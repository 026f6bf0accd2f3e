package space.pritezo.app.api

import kotlinx.serialization.Serializable

/** One item of a model's working todo list. */
@Serializable
data class ModelWorkingTodoItemDto(
    /** TODO text. */
    val todo: String,
    /** Current TODO status. */
    val status: String
)
