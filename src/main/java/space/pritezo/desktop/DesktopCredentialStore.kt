/*
 * Abstracts persisting one serialized credential string, which can be loaded, saved or cleared.
 */
package space.pritezo.desktop

internal interface DesktopCredentialStore {
    fun load(): String?

    fun save(serializedCredential: String)

    fun clear()
}
