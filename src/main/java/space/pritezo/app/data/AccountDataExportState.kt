package space.pritezo.app.data

data class AccountDataExportState(
    val saving: Boolean = false,
    val savedFileName: String? = null,
    val message: String? = null,
) {
    /**
     * Export is offered whenever no save is in progress.
     */
    val canExport: Boolean
        get() = !saving
}
