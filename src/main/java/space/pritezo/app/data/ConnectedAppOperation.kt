/*
 * Holds one provider's connected-app operation and its error, if any.
 */
package space.pritezo.app.data

data class ConnectedAppOperation(
    val providerKey: String,
    val kind: ConnectedAppOperationKind,
    val errorMessage: String? = null,
) {
    /**
     * A set error message means the operation has ended.
     */
    val inProgress: Boolean
        get() = errorMessage == null
}
