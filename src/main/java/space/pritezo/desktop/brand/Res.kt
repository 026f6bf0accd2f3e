@file:OptIn(InternalResourceApi::class)

package space.pritezo.desktop.brand

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri

/**
 * The brand resources under composeResources/space.pritezo.desktop.brand/. The accessors in this
 * package extend [drawable] and [font].
 */
internal object Res {
    /**
     * The URI of the file at [path] under this package's resource folder, for example
     * "font/geist_regular.ttf".
     */
    fun getUri(path: String): String =
        getResourceUri("composeResources/space.pritezo.desktop.brand/$path")

    object drawable

    object font
}
