/*
 * Lists whether an app needs an account; ConnectedApp defaults to Account.
 */
package space.pritezo.app.ui.model

enum class ConnectionRequirement {
    Account,
    None,
}
