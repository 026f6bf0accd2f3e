/*
 * Pairs a ClientStagedHiddenValueDto with a shareB64 string as one immutable value.
 */
package space.pritezo.app.data

import space.pritezo.app.api.dto.ClientStagedHiddenValueDto

data class StagedHiddenValue(
    val dto: ClientStagedHiddenValueDto,
    val shareB64: String,
)
