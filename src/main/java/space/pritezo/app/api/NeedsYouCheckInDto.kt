/*
 * Serializable check-in record carrying a prompt, options, requirements and an optional
 * share-release request, with status and timestamps kept as plain strings.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable
import space.pritezo.app.api.dto.SecretShareReleaseRequestDto

/**
 * Decoding fails if a property without a default, such as resumeBehavior, is missing.
 */
@Serializable
data class NeedsYouCheckInDto(
    val checkInId: String,
    val taskId: String,
    val status: String,
    val reason: String,
    val prompt: String,
    val createdAt: String,
    val options: List<NeedsYouOptionDto> = emptyList(),
    val requirements: List<NeedsYouRequirementDto> = emptyList(),
    val shareRelease: SecretShareReleaseRequestDto? = null,
    val resumeBehavior: String,
    val answeredAt: String? = null,
    val expiresAt: String? = null,
)
