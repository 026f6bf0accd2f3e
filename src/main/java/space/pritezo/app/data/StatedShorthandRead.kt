/*
 * Carries a shorthand list plus a readFailed flag that defaults to false.
 */
package space.pritezo.app.data

import space.pritezo.app.api.PublicStatedShorthandDto

internal class StatedShorthandRead(
    val shorthands: List<PublicStatedShorthandDto>,
    val readFailed: Boolean = false,
)
