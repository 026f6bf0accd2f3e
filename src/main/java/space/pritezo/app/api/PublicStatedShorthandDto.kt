/*
 * Holds a saved shorthand's identity, parameter kind, expected revision and timestamps as
 * serializable data.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * lastUsedAt may be left out of the decoded input and then defaults to null.
 */
@Serializable data class PublicStatedShorthandDto(val shorthandId: String, val name: String, val parameterKind: String, val expectedSourceRevision: String, val savedAt: String, val lastUsedAt: String? = null)
