/*
 * Abstraction for reading and writing the default or a named string value under a registry key
 * path.
 */
package space.pritezo.desktop

internal interface WindowsRegistryStringValues {
    fun readDefaultValue(keyPath: String): String?

    fun writeDefaultValue(
        keyPath: String,
        value: String,
    )

    fun writeNamedValue(
        keyPath: String,
        valueName: String,
        value: String,
    )
}
