/*
 * Serializable receipt item record; byteSize may be left out of the input and then stays null.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptSavedItemDto(
  val artifactId: String,
  val title: String,
  val kind: String,
  val delivery: String,
  val byteSize: Long? = null
)
