/*
 * Names the two desktop environments and their wire strings.
 */
package space.pritezo.desktop

enum class DesktopEnvironment(
    val wireValue: String
) {
    Development("development"),
    Production("production");

    companion object {
        /**
         * Matching is exact and case-sensitive, and an unknown string throws
         * IllegalStateException.
         */
        fun fromWireValue(value: String): DesktopEnvironment = entries.firstOrNull { it.wireValue == value }
            ?: error("Unknown baked desktop environment identity.")
    }
}
