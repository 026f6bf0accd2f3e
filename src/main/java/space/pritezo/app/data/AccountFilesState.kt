/*
 * Holds listed files, loading flags, a nullable next cursor and nullable error text.
 */
package space.pritezo.app.data

data class AccountFilesState(
    val files: List<AccountFileModel> = emptyList(),
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val nextCursor: String? = null,
    val error: String? = null,
)
