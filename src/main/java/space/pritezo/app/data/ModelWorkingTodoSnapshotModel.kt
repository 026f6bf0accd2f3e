package space.pritezo.app.data

data class ModelWorkingTodoSnapshotModel(
    val todos: List<ModelWorkingTodoItemModel>
)
