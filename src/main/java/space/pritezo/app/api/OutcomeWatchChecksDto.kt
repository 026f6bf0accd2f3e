package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Decoding needs only state and checksSince; absent nullable fields default to null, and
 * timestamps stay unparsed strings.
 */
@Serializable
data class OutcomeWatchChecksDto(
  val state: String,
  val lastCheckedAt: String? = null,
  val lastObservedAt: String? = null,
  val nextCheckAt: String? = null,
  val checksSince: OutcomeWatchChecksSinceDto,
  val readFailure: OutcomeWatchReadFailureDto? = null,
)
