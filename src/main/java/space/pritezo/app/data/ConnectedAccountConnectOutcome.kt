package space.pritezo.app.data

/**
 * User-facing handoff result for a connect action.
 */
enum class ConnectedAccountConnectOutcome {
    AuthorizationRequired,
    /**
     * The connection completed without the user going through an authorization step.
     */
    ConnectedWithoutAuthorization,
    Unavailable,
    Failed,
}
