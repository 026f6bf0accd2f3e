/*
 * Picks the first launch argument that starts with the deep-link scheme, ignoring case, or null if
 * no argument matches.
 */
package space.pritezo.desktop

internal object DesktopDeepLinkArgs {
    fun firstDeepLinkArg(args: Array<String>): String? =
        args.firstOrNull { it.startsWith("vxbe://", ignoreCase = true) }
}
