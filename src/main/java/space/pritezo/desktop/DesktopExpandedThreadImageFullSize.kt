/*
 * Pairs a full-size image's cache key with a suspending loader that supplies its bytes.
 */
package space.pritezo.desktop

class DesktopExpandedThreadImageFullSize(
    val cacheKey: String,
    val load: suspend () -> ByteArray
)
