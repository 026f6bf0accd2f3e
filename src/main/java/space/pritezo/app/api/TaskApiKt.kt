/*
 * Private string codes for unsupported scheduled tasks and credit commerce, compiled into the JVM
 * class TaskApiKt.
 */
@file:JvmName("TaskApiKt")

package space.pritezo.app.api

private const val SCHEDULED_TASKS_NOT_SUPPORTED = "scheduled_tasks_not_supported"

private const val CREDIT_COMMERCE_NOT_SUPPORTED = "credit_commerce_not_supported"
