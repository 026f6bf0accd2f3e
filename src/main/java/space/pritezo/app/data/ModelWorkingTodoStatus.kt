package space.pritezo.app.data

/**
 * Only these three states exist. There is no failed or skipped status.
 */
enum class ModelWorkingTodoStatus {
    Pending,
    InProgress,
    Completed
}
