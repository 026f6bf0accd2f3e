package space.pritezo.desktop

/**
 * Data-class equality compares each lambda, so freshly created lambdas make unequal instances.
 */
internal data class DesktopComposerActions(
    val onDraftChange: (String) -> Unit,
    val onChooseAttachment: () -> Unit,
    val onRemoveAttachment: () -> Unit,
    val onSend: (String) -> Boolean,
    val onSteer: (String) -> Unit,
    val onStopResponse: () -> Unit
)
