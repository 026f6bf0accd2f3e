package space.pritezo.app.ui.settings

/**
 * Every field starts null or false. canEdit stays false until confirm supplies both
 * confirmedEnabled and confirmedVersion.
 */
data class AiContentObservabilityPreferenceState(
    val confirmedEnabled: Boolean? = null,
    val confirmedVersion: Long? = null,
    val updatedAt: String? = null,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val message: String? = null
) {
    /** True only once a confirmed value exists and nothing is in flight. */
    val canEdit: Boolean
        get() = confirmedEnabled != null && confirmedVersion != null && !loading && !saving
}
