/*
 * Holds one document block for kotlinx serialization: a required id plus optional heading, text,
 * list, code or table content.
 */
package space.pritezo.app.api.dto

import kotlinx.serialization.Serializable

/**
 * Only blockId has no default, so it is the one field that must be present when decoding.
 */
@Serializable
data class DocumentBlockDto(
    val blockId: String,
    val heading: String? = null,
    val paragraph: String? = null,
    val bullets: List<String>? = null,
    val numbered: List<String>? = null,
    val code: String? = null,
    val codeLanguage: String? = null,
    val table: List<List<String>>? = null,
)
