/*
 * Declares the scheduled-task operations, and every default body throws
 * UnsupportedOperationException with the same message, so implementers override only the calls
 * they support.
 */
package space.pritezo.app.api

interface ScheduledWorkApi {
    /**
     * Only this method lets sessionId be null; every other method requires one.
     */
    suspend fun listScheduledTasks(sessionId: String? = null): ListScheduledTasksResponseDto {
        throw UnsupportedOperationException("scheduled_tasks_not_supported")
    }

    suspend fun getScheduledTask(sessionId: String, scheduledTaskId: String): GetScheduledTaskResponseDto {
        throw UnsupportedOperationException("scheduled_tasks_not_supported")
    }

    /**
     * Only this write takes expectedRevision and returns a VersionedWriteResult, which pairs the
     * update response type with the get response type.
     */
    suspend fun updateScheduledTask(
        sessionId: String,
        scheduledTaskId: String,
        request: UpdateScheduledTaskRequestDto,
        expectedRevision: String,
        idempotencyKey: String? = null,
    ): VersionedWriteResult<UpdateScheduledTaskResponseDto, GetScheduledTaskResponseDto> {
        throw UnsupportedOperationException("scheduled_tasks_not_supported")
    }

    /**
     * Unlike updateScheduledTask, this takes no revision and returns the control response
     * directly.
     */
    suspend fun controlScheduledTask(
        sessionId: String,
        scheduledTaskId: String,
        request: ScheduledTaskControlRequestDto,
        idempotencyKey: String? = null,
    ): ScheduledTaskControlResponseDto {
        throw UnsupportedOperationException("scheduled_tasks_not_supported")
    }

    suspend fun listScheduledTaskRuns(
        sessionId: String,
        scheduledTaskId: String,
    ): ListScheduledTaskRunsResponseDto {
        throw UnsupportedOperationException("scheduled_tasks_not_supported")
    }
}
