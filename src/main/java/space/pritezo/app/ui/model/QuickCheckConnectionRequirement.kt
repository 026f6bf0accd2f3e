/*
 * Immutable value pairing a provider key and label with a ConnectedAppConnectionOrigin.
 */
package space.pritezo.app.ui.model

data class QuickCheckConnectionRequirement(
    val providerKey: String,
    val providerLabel: String,
    val origin: ConnectedAppConnectionOrigin,
)
