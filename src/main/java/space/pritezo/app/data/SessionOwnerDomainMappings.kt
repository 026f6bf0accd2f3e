/*
 * Converts session and live-handoff API objects into domain models, normalising or rejecting
 * values during the copy.
 */
package space.pritezo.app.data

import kotlin.ranges.coerceAtLeast
import space.pritezo.app.api.AgentSessionDto
import space.pritezo.app.api.dto.LiveHandoffProjectionDto

/**
 * A blank title becomes "Today". Negative counts and versions are clamped to 0, e.g. -3 becomes 0,
 * while null optional ones stay null. createdVia keeps only "email" or "text"; any other value
 * becomes null.
 */
internal fun AgentSessionDto.toDomain(): AgentSessionModel =
    AgentSessionModel(
        sessionId = sessionId,
        accountId = accountId,
        title = title.ifBlank { "Today" },
        createdAt = createdAt,
        updatedAt = updatedAt,
        currentActivity = currentActivity,
        needsYouCount = needsYouCount.coerceAtLeast(0),
        needsYouAttentionVersion = needsYouAttentionVersion?.coerceAtLeast(0),
        createdVia = createdVia?.takeIf { it == "email" || it == "text" },
        revision = revision?.coerceAtLeast(0),
        buddyStartedMessageVersion = buddyStartedMessageVersion?.coerceAtLeast(0),
    )

internal fun LiveHandoffProjectionDto.toDomain(): LiveHandoffProjectionModel =
    LiveHandoffProjectionModel(
        handoffId = handoffId,
        surface = requireLiveHandoffSurface(surface),
        reason = reason,
        mode = mode,
        status = status,
        createdAt = createdAt,
        updatedAt = updatedAt,
        checkInId = checkInId,
    )

/**
 * Any surface other than browser or desktop throws IllegalArgumentException, so one bad handoff
 * makes the whole mapping call fail instead of being skipped.
 */
private fun requireLiveHandoffSurface(surface: String): String =
    when (surface) {
        "browser",
        "desktop",
        -> surface
        else -> throw IllegalArgumentException("live_handoff_surface_invalid")
    }
