package space.pritezo.app.data

data class ModelWorkingTodoItemModel(
    val todo: String,
    val status: ModelWorkingTodoStatus
)
