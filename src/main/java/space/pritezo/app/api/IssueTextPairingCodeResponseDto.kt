package space.pritezo.app.api

import kotlinx.serialization.Serializable

/** Issue text pairing response DTO. */
@Serializable
public data class IssueTextPairingCodeResponseDto(
  val code: String,
  val expiresAt: String,
  val buddyTextNumber: String
)
