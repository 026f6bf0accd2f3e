/*
 * Serializable receipt source; url and retrievedAt may be omitted and then decode as null.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptSourceDto(
  val label: String,
  val kind: String,
  val url: String? = null,
  val retrievedAt: String? = null
)
